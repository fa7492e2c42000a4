/*
 * Renders each list item as one line of text in a single Label, using an optional StringConverter
 * held in an observable property.
 */
package uk.wellarix.mediamagic.fx.controller.list;

import java.util.function.Supplier;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.util.StringConverter;

/**
 * {@link CellRenderer} for single-Line Text. This renderer supports a {@link StringConverter} to translate object into text for display.
 * 
 * @param <T>
 *            type of items
 */
public class TextRenderer<T> implements CellRenderer<T> {

	/**
	 * One Label is reused for every item this renderer shows; updateItem only changes its text.
	 */
	private final Label	text	= new Label();

	public TextRenderer() {
	}

	public TextRenderer(StringConverter<T> conv) {
		this();
		setConverter(conv);
	}

	@Override
	public Node getEmptyNode() {
		return null;
	}

	@Override
	public Node getViewerNode() {
		return text;
	}

	/**
	 * An empty cell gets null text. Otherwise the converter produces the text; without a
	 * converter, a null item shows nothing and any other item shows its toString().
	 */
	@Override
	public void updateItem(T item, boolean empty) {
		if (empty) {
			text.setText(null);
		} else {
			StringConverter<T> conv = getConverter();
			if (conv == null) {
				text.setText(item == null ? null : item.toString());
			} else {
				text.setText(conv.toString(item));
			}
		}
	}

	public final ObjectProperty<StringConverter<T>> converterProperty() {
		return converter;
	}

	public final void setConverter(StringConverter<T> value) {
		converterProperty().set(value);
	}

	public final StringConverter<T> getConverter() {
		return converterProperty().get();
	}

	/**
	 * Initialised with the other fields before any constructor body runs, so the converting
	 * constructor can already set it through setConverter.
	 */
	private ObjectProperty<StringConverter<T>> converter = new SimpleObjectProperty<StringConverter<T>>(this, "converter");

	/**
	 * Each call of the supplier makes a new renderer, and all of them share the given converter
	 * instance.
	 */
	public static final <T> Supplier<CellRenderer<T>> of(StringConverter<T> conv) {
		return () -> new TextRenderer<>(conv);
	}

}
