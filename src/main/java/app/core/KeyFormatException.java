package app.core;

/**
 * Thrown when a key string is not a valid encoding.
 */
public final class KeyFormatException extends Exception
{
}
