/*
 * Lists the primitive type kinds, one for each PrimType constant.
 */
package talrirel.interpreters.TYPEDFUN.staff;

enum PrimKind {INT, STRING, BOOL, NULL};
