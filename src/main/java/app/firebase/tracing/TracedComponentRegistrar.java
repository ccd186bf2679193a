/*
 * Wraps the components of a registrar so each named component's factory runs between
 * ComponentTrace.push of its name and ComponentTrace.pop. Unnamed components pass through
 * unchanged, and the returned list keeps the registrar's order.
 */
package app.firebase.tracing;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;

import java.util.ArrayList;
import java.util.List;

public class TracedComponentRegistrar implements ComponentRegistrarProcessor {
  @Override
  public List<Component<?>> processRegistrar(ComponentRegistrar registrar) {
    List<Component<?>> components = new ArrayList<>();
    for (Component component : registrar.getComponents()) {
      String name = component.getName();
      if (name != null) {
        // Wrap the factory so that creating a named component runs inside a trace section
        Component original = component;
        component = component.withFactory((ComponentContainer container) -> {
          try {
            ComponentTrace.push(name);
            return original.getFactory().create(container);
          } finally {
            // Runs even when the factory throws, so every push is matched by a pop.
            ComponentTrace.pop();
          }
        });
      }

      components.add(component);
    }

    return components;
  }

}
