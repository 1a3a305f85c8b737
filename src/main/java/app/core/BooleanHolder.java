/*
 * Immutable wrapper carrying a single boolean flag fixed at construction.
 */
package app.core;

public final class BooleanHolder{public final boolean enabled;public BooleanHolder(boolean e){enabled=e;}}
