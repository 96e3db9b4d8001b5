package app.firebase;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import r3.e_2;
import r3.j_2;

/** Wraps the factory of every named component of a registrar in a trace section. */
public class TracedComponentRegistrar implements j_2 {

	/**
	 * Only components whose i() returns a name get a trace section; a null name leaves the
	 * component unchanged in the result.
	 */
	@Override
	public List<r3.c_2<?>> a(ComponentRegistrar registrar) {
		List<r3.c_2<?>> result = new ArrayList<>();

		for (r3.c_2<?> component : registrar.getComponents()) {
			r3.c_2<?> traced = component;

			String name = component.i();
			if (name != null) {
				traced = component.t(container -> instantiateTraced(name, component, container));
			}

			result.add(traced);
		}

		return result;
	}

	/** Calls a component's instantiation factory wrapped in a trace section. */
	private static Object instantiateTraced(String name, r3.c_2<?> component, e_2 container) {
		try {
			TraceSection.begin(name);

			return component.h().a(container);
		} finally {
			TraceSection.end();
		}
	}
}
