/*
 * Robolectric tests that ViewModelFactory builds view models through a ViewModelProvider from its
 * ViewModelInitializer entries. provider() supplies extras where NAME is "player". The tests check
 * that an initializer reads those extras, that an unregistered class is refused, and which of two
 * matching entries wins.
 */
package viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.MutableCreationExtras;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewModelFactoryTest {
    /**
     * One shared key instance, so the value that provider() sets is the one e.get(NAME) finds.
     */
    private static final CreationExtras.Key<String> NAME = new CreationExtras.Key<String>() { };

    public static class NamedModel extends ViewModel {
        final String name;

        NamedModel(String name) {
            this.name = name;
        }
    }

    public static class OtherModel extends ViewModel {
    }

    /**
     * A fresh ViewModelStore each call means no model is cached, so every get() goes through the
     * factory.
     */
    private static ViewModelProvider provider(ViewModelFactory factory) {
        MutableCreationExtras extras = new MutableCreationExtras();
        extras.set(NAME, "player");
        return new ViewModelProvider(new ViewModelStore(), factory, extras);
    }

    @Test
    public void providerCreatesTheRegisteredModelFromTheExtrasAndRefusesOthers() {
        ViewModelProvider provider = provider(new ViewModelFactory(
                new ViewModelInitializer<>(NamedModel.class, e -> new NamedModel(e.get(NAME)))));
        // The initializer reads NAME from the extras, so "player" proves the extras reach it.
        assertEquals("player", provider.get(NamedModel.class).name);
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class,
                () -> provider.get(OtherModel.class));
        // The message uses the binary name, for example "No initializer set for given class
        // viewmodel.ViewModelFactoryTest$OtherModel".
        assertEquals("No initializer set for given class " + OtherModel.class.getName(), refused.getMessage());
    }

    @Test
    public void theLastOfSeveralMatchingInitializersWins() {
        ViewModelProvider provider = provider(new ViewModelFactory(
                new ViewModelInitializer<>(NamedModel.class, e -> new NamedModel("first")),
                new ViewModelInitializer<>(OtherModel.class, e -> new OtherModel()),
                new ViewModelInitializer<>(NamedModel.class, e -> new NamedModel("last"))));
        // Both NamedModel entries match, and "last" shows that the later one in constructor order
        // is used.
        assertEquals("last", provider.get(NamedModel.class).name);
    }
}
