package com.brilarix.adapter;

/**
 * Listener an adapter keeps for changes to its rows (SubjectsAdapter takes one, which may be
 * null). No callback is declared: nothing is told of a change through it yet.
 */
public interface OnListItemChanged {
}
