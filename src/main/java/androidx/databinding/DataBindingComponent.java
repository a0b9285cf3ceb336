package androidx.databinding;

/**
 * The data binding component interface, which the data binding compiler generates for each app.
 * It has one getter per class holding instance binding adapters; this app's bindings (and the
 * libraries it uses) have only static adapters, so it declares none. ViewDataBinding,
 * DataBindingUtil and the app's generated bindings refer to it.
 */
public interface DataBindingComponent {
}
