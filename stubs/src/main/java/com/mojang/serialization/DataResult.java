// Stand-in for Mojang's DataFixerUpper DataResult (not the real library): only what Unique Soul calls.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public sealed interface DataResult<R> {
    static <R> DataResult<R> success(R value) { return new Success<>(value); }

    static <R> DataResult<R> error(Supplier<String> message) { return new Error<>(message); }

    Optional<R> result();

    Optional<Error<R>> error();

    default boolean isSuccess() { return this instanceof Success; }

    default boolean isError() { return this instanceof Error; }

    default R getOrThrow() { return getOrThrow(IllegalStateException::new); }

    default <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (this instanceof Success<R> s) return s.value();
        throw exception.apply(((Error<R>) this).message());
    }

    /**
     * An error here never carries a partial result, so this gives an empty Optional on every
     * error, while the real DataResult returns the error's partial value when one was given.
     */
    default Optional<R> resultOrPartial(Consumer<String> onError) {
        error().ifPresent(e -> onError.accept(e.message()));
        return result();
    }

    default <T> DataResult<T> map(Function<? super R, ? extends T> f) {
        return this instanceof Success<R> s ? success(f.apply(s.value())) : new Error<>(((Error<R>) this).messageSupplier());
    }

    default <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> f) {
        return this instanceof Success<R> s ? f.apply(s.value()) : new Error<>(((Error<R>) this).messageSupplier());
    }

    record Success<R>(R value) implements DataResult<R> {
        public Optional<R> result() { return Optional.ofNullable(value); }

        public Optional<Error<R>> error() { return Optional.empty(); }
    }

    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        public String message() { return messageSupplier.get(); }

        public Optional<R> result() { return Optional.empty(); }

        public Optional<Error<R>> error() { return Optional.of(this); }

        @Override
        public String toString() { return "DataResult.Error[" + message() + "]"; }
    }
}
