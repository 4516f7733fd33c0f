/*
 * Checked exception whose only content is its error message.
 */
package org.selrario.WikiMiner;

public final class SyntaxError extends Exception
{
    public SyntaxError(String error)
    { super(error); }
}
