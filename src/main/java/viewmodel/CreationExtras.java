/*
 * Base holder for creation extras: values keyed by Key instances in an insertion-ordered map, with
 * Empty as a shared instance that holds nothing.
 */
package viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class CreationExtras {
    // Key-值对映射集合
    private final Map<Key<?>, Object> map = new LinkedHashMap<>();

    // 获取所有的额外数据
    public final Map<Key<?>, Object> getMap() {
        return map;
    }

    // 泛型接口，表示键的类型
    public interface Key<T> {}

    // 空的 CreationExtras 实现类，不存储任何数据
    public static final class Empty extends CreationExtras {
        public static final Empty INSTANCE = new Empty();
        // 私有构造函数，确保该类是一个单例
        private Empty() {}
    }
}
