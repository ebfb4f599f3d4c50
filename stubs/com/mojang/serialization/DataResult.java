/* Stand-in for DataFixerUpper's DataResult (not the real library): a value or an error message. */
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

public final class DataResult<R> {
	private final R value;
	/**
	 * An error holds only its message here; DataFixerUpper's error results can also carry a
	 * partial value.
	 */
	private final Supplier<String> error;

	private DataResult(R value, Supplier<String> error) {
		this.value = value;
		this.error = error;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	public static <R> DataResult<R> error(Supplier<String> message) {
		return new DataResult<>(null, message);
	}

	public boolean isError() {
		return this.error != null;
	}

	public Optional<R> result() {
		return this.isError() ? Optional.empty() : Optional.of(this.value);
	}

	public <U> DataResult<U> map(Function<? super R, ? extends U> function) {
		return this.isError() ? error(this.error) : success(function.apply(this.value));
	}

	public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> function) {
		return this.isError() ? error(this.error) : function.apply(this.value);
	}

	public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
		if (this.isError()) {
			throw exception.apply(this.error.get());
		}
		return this.value;
	}

	public R getOrThrow() {
		return this.getOrThrow(IllegalStateException::new);
	}
}
