package uk.wellarix.mediamagic.core.data.format;

import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import uk.wellarix.mediamagic.core.utils.Strings;

/**
 * A format string held together with its arguments until it is consumed.
 */
public final class FString{

    private final Object[] args;
    private final String format;

    public FString(String format, Object... args){
        // The array is kept as given, so later changes to it by the caller appear in the formatted
        // text.
        this.args=args;
        this.format=format;
    }

    /**
     * Return the formatted String without using a resource bundle
     * @return A String
     */
    public String toPlainString(){
        return Strings.format(format, args);
    }

    @Override
    public String toString(){
        return toPlainString();
    }

    public String toString(ResourceBundle resourceBundle){
        return Strings.format(resourceBundle, format, args);
    }

    public static Optional<FString> of(String format, Object... args) {
        // Only this factory checks the format; the constructor accepts any value.
        Strings.requrireNonEmpty(format);
        return Optional.of(new FString(format, args));
    }

    /**
     * Pass the format and its arguments to the given function and return its result.
     */
    public <T> T to(BiFunction<String, Object[], T> f){
        // f receives the stored array itself, so changes it makes remain in this instance.
        return f.apply(format, args);
    }
    
    /**
     * Pass the format and its arguments to the given consumer.
     */
    public void process(BiConsumer<String, Object[]> f){
        f.accept(format, args);
    }

}
