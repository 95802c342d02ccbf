/*
 * Common supertype of FunType and PrimType; expectType checks against it.
 */
package talrirel.interpreters.TYPEDFUN.staff;

public class Type {
}
