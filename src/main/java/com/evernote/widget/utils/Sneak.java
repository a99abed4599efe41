package com.evernote.widget.utils;

public class Sneak {

    // Throws checked exceptions to the outer scope without having to declare the type
    // of the exception that is thrown.
    public static RuntimeException sneakyThrow(Throwable t) {
        if(t == null) throw new NullPointerException("t");
        // The type argument RuntimeException makes the compiler treat the throw as unchecked.
        sneakyThrowUnchecked(t);
        // Never reached. The return type lets callers write "throw sneakyThrow(e)".
        return null;
    }

    private static void sneakyThrowUnchecked(Throwable t) {
        Sneak.<RuntimeException>rethrow(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }
}
