/*
 * Pairs a class with an l_2 object. ViewModelFactory matches requests against the class and calls
 * c on the l_2 with the CreationExtras.
 */
package viewmodel;

import androidx.lifecycle.h0_2;

import v3.l_2;

public final class ViewModelInitializer<T extends h0_2> {
    private final Class<T> viewModelClass;
    private final l_2<CreationExtras, T> initializer;

    // 构造函数，用于初始化 viewModelClass 和 initializer
    public ViewModelInitializer(Class<T> clazz, l_2<? super CreationExtras, ? extends T> initializer) {
        this.viewModelClass = clazz;
        // The unchecked cast narrows the wildcard types so getInitializer can return a plain
        // l_2<CreationExtras, T>.
        this.initializer = (l_2<CreationExtras, T>) initializer;
    }

    // 获取 viewModelClass 的方法
    public final Class<T> getViewModelClass() {
        return this.viewModelClass;
    }

    // 获取 initializer 的方法
    public final l_2<CreationExtras, T> getInitializer() {
        return this.initializer;
    }
}
