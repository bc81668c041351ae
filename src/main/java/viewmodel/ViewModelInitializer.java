/*
 * Pairs a class with a Function1. ViewModelFactory matches requests against the class and calls
 * invoke on the function with the CreationExtras.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.functions.Function1;

public final class ViewModelInitializer<T extends ViewModel> {
    private final Class<T> viewModelClass;
    private final Function1<CreationExtras, T> initializer;

    // 构造函数，用于初始化 viewModelClass 和 initializer
    public ViewModelInitializer(Class<T> clazz, Function1<? super CreationExtras, ? extends T> initializer) {
        this.viewModelClass = clazz;
        // The unchecked cast narrows the wildcard types so getInitializer can return a plain
        // Function1<CreationExtras, T>.
        this.initializer = (Function1<CreationExtras, T>) initializer;
    }

    // 获取 viewModelClass 的方法
    public final Class<T> getViewModelClass() {
        return this.viewModelClass;
    }

    // 获取 initializer 的方法
    public final Function1<CreationExtras, T> getInitializer() {
        return this.initializer;
    }
}
