package app.firebase;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrarProcessor;

/** Wraps the factory of every named component of a registrar in a trace section. */
public class TracedComponentRegistrar implements ComponentRegistrarProcessor {

	/**
	 * Only components whose getName() returns a name get a trace section; a null name leaves the
	 * component unchanged in the result.
	 */
	@Override
	public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
		List<Component<?>> result = new ArrayList<>();

		for (Component<?> component : registrar.getComponents()) {
			Component<?> traced = component;

			String name = component.getName();
			if (name != null) {
				traced = ((Component<Object>) component).withFactory(container -> instantiateTraced(name, component, container));
			}

			result.add(traced);
		}

		return result;
	}

	/** Calls a component's instantiation factory wrapped in a trace section. */
	private static Object instantiateTraced(String name, Component<?> component, ComponentContainer container) {
		try {
			TraceSection.begin(name);

			return component.getFactory().create(container);
		} finally {
			TraceSection.end();
		}
	}
}
