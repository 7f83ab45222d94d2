package org.eclipse.fx.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.PreDestroy;

/**
 *
 * Helper class to inject in your FXML controller to collect objects to be disposed.
 * @param <T> Type of object to collect
 */
public abstract class DisposeableCollector<T> {

	private Consumer<T> dispose;
	private List<T> objects = new ArrayList<>();

	/**
	 * @param dispose disposer
	 */
	public DisposeableCollector(Consumer<T> dispose) {
		this.dispose = dispose;
	}

	/**
	 * @param o object to collect
	 */
	protected void register(T o) {
		// An object registered twice is passed to the disposer twice. unregister removes only one
		// occurrence.
		objects.add(o);
	}

	/**
	 * @param o object to not disposed
	 */
	protected void unregister(T o) {
		objects.remove(o);
	}

	/**
	 * Call this method if your controller is disposed
	 */
	@PreDestroy
	public void dispose() {
		// Throwables from the disposer are swallowed so that one failure does not stop the
		// remaining objects from being disposed.
		StreamUtils.reverse(objects).forEach(o -> {
			try {
				this.dispose.accept(o);
			} catch(Throwable e) {}
		});
		// Clearing the list makes a second dispose call do nothing.
		this.objects.clear();
	}
}
