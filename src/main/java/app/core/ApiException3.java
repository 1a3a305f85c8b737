package app.core;

/**
 * Checked exception type with no fields or message of its own.
 */
public final class ApiException3 extends Exception
{
}
