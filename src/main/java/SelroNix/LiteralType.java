package SelroNix;

/**
 * The kinds of literal the SQL takes.
 */
enum LiteralType { NUMBER, STRING, NULL }
