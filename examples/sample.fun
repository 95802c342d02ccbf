let
  double : (int) -> int = fun (n : int) : int = n * 2;
  limit : int = 10
in
  if double(limit) > 15 then "big" else "small"
