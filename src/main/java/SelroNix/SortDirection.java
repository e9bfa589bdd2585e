/*
 * Gives the two directions an ORDER BY item can sort in.
 */
package SelroNix;

enum SortDirection { Asc, Desc }
