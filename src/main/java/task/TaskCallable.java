/*
 * Work that TaskRunner runs off the main thread; call declares no checked exceptions.
 */
package task;

public interface TaskCallable<T> {

    T call();
}
