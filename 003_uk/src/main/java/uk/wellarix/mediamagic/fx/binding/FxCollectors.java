/*
 * Stream collectors that produce JavaFX observable collections: a list wrapping the collected
 * list, and a grouping map whose keys come from the classifier and whose values are observable
 * lists of the matching elements in encounter order.
 */
package uk.wellarix.mediamagic.fx.binding;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public class FxCollectors {

    public static <T> Collector<T,?,ObservableList<T>> toList() {
        return Collectors.collectingAndThen(Collectors.toList(), FXCollections::observableList);
    }

    public static <T, K, A> Collector<T,?, ObservableMap<K, ObservableList<T>>> groupingBy(
            Function<? super T,? extends K> classifier){

        // Each group is collected with toList, so the map values are observable lists too.
        Collector<T,?,Map<K,ObservableList<T>>> grouping = Collectors.groupingBy(classifier, toList() );
        return Collectors.collectingAndThen(grouping, FXCollections::observableMap);
    }

    private FxCollectors() {
        // hide
    }

}
