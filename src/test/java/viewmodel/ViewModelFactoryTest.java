package viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import androidx.lifecycle.ViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewModelFactoryTest {
    private static final CreationExtras.Key<String> NAME = new CreationExtras.Key<String>() { };

    public static class NamedModel extends ViewModel {
        final String name;

        NamedModel(String name) {
            this.name = name;
        }
    }

    public static class OtherModel extends ViewModel {
    }

    private static MutableCreationExtras extras(String name) {
        MutableCreationExtras base = new MutableCreationExtras();
        base.put(NAME, name);
        return new MutableCreationExtras(base);
    }

    @Test
    public void factoryCreatesTheRegisteredModelFromTheExtrasAndRefusesOthers() {
        ViewModelFactory factory = new ViewModelFactory(
                new ViewModelInitializer<>(NamedModel.class, e -> new NamedModel((String) e.getMap().get(NAME))));
        assertEquals("player", factory.create(NamedModel.class, extras("player")).name);
        assertThrows(IllegalArgumentException.class, () -> factory.create(OtherModel.class, extras("player")));
    }

    @Test
    public void theLastOfSeveralMatchingInitializersWins() {
        ViewModelFactory factory = new ViewModelFactory(
                new ViewModelInitializer<>(NamedModel.class, e -> new NamedModel("first")),
                new ViewModelInitializer<>(OtherModel.class, e -> new OtherModel()),
                new ViewModelInitializer<>(NamedModel.class, e -> new NamedModel("last")));
        assertEquals("last", factory.create(NamedModel.class, CreationExtras.Empty.INSTANCE).name);
    }
}
