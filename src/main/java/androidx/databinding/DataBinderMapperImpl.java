/*
 * Registers the app's generated mapper once, in the constructor, so every later binding lookup
 * made through this merged mapper can reach it.
 */
package androidx.databinding;

/**
 * The mapper that DataBindingUtil creates when it is first used (it names this class directly),
 * in the form the data binding compiler generates for an app: a MergedDataBinderMapper over the
 * app's own mapper, which adds the mappers of the libraries it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    public DataBinderMapperImpl() {
        addMapper(new jp.co.renrirex.playground.DataBinderMapperImpl());
    }
}
