/*
 * Factory built from ViewModelInitializer entries. create scans them for one whose class equals
 * the requested class, runs its initializer function with the extras, and throws
 * IllegalArgumentException when no usable result comes back.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.jvm.internal.Intrinsics;

public final class ViewModelFactory implements ViewModelProvider.Factory {
    private final ViewModelInitializer<?>[] initializers;

    public ViewModelFactory(ViewModelInitializer<?>... initializers) {
        this.initializers = initializers;
    }

    @Override
    public ViewModel create(Class c) {
        // 调用默认实现
        return ViewModelProvider.Factory.super.create(c);
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass, CreationExtras extras) {
        ViewModel viewModel = null;

        // 遍历所有的 initializers 查找匹配的初始化器
        for (ViewModelInitializer<?> initializer : initializers) {
            // There is no break, so when several initializers match, the last one's result wins.
            if (Intrinsics.areEqual(initializer.getViewModelClass(), modelClass)) {
                // 创建符合条件的 ViewModel 实例
                Object vm = initializer.getInitializer().invoke(extras);
                // A result that is not a ViewModel counts as no match and leads to the exception
                // below.
                viewModel = vm instanceof ViewModel ? (ViewModel) vm : null;
            }
        }

        // 如果没有找到对应的初始化器，抛出异常
        if (viewModel == null) {
            throw new IllegalArgumentException(
                    "No initializer set for given class " + modelClass.getName()
            );
        }

        // 强制类型转换并返回
        return (T) viewModel;
    }

}
