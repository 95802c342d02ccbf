grammar FUN;

prog : expr EOF ;

// Alternatives bind from tightest to loosest; the prefix forms come last, so that their
// last expr reaches as far right as it can.
expr : 'null'
     | num
     | string
     | iden
     | '(' expr ')'
     | '{' exprseq '}'
     | expr '(' ')'
     | expr '(' expr ')'
     | expr ('*' | '/') expr
     | expr ('+' | '-') expr
     | expr ('<' | '>' | '<=' | '>=' | '==' | '!=') expr
     | iden '=' expr
     | 'if' expr 'then' expr 'else' expr
     | 'while' expr 'do' expr
     | 'let' decllist 'in' expr
     | 'print' expr
     | 'fun' '(' ')' ':' type '=' expr
     | 'fun' '(' iden ':' type ')' ':' type '=' expr
     ;

decllist : decl (';' decl)* ;
decl : iden ':' type '=' expr ;
exprseq : expr (';' expr)* ;

// Type names are identifiers, so that an unknown one reaches the checker.
type : ID
     | 'null'
     | '(' ')' '->' type
     | '(' type ')' '->' type
     ;

num : NUM ;
string : STRING ;
iden : ID ;

NUM : [0-9]+ ;
STRING : '"' ~["\r\n]* '"' ;
ID : [a-zA-Z_] [a-zA-Z_0-9]* ;
WS : [ \t\r\n]+ -> skip ;
