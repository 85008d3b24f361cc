package com.sylalor.sahih16;

/**
 * A running track info task as the screens hold it, so that cancel(true) reaches it.
 */
public interface MetadataSource {
    
    /**
     * Same signature as AsyncTask.cancel, so an AsyncTask subclass implements it with no extra
     * code.
     */
    boolean cancel(boolean mayInterruptIfRunning);
    
}
