/*
 * Single-method callback that receives a background task's result or error object.
 */
package app.core;

public interface ResultCallback
{
    void accept(Object result);
}
