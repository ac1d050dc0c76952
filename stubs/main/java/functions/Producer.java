package functions;

/** Stand-in for Kotlin's renamed no-argument function type: work that gives back one value. */
public interface Producer {
    Object call();
}
