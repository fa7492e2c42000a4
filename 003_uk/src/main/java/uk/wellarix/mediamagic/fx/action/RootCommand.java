/*
 * Builds the root command bar of a view: an ordered list of commands and groups that callers
 * extend with fluent calls and then turn into a JavaFX ToolBar. The constructor calls clear, so a
 * new instance already holds the default main menu, CRUD group, Print and Options entries. Groups
 * are found or created by name through get. add, used by get and the Ok/Cancel helpers, places new
 * entries ahead of a tail of right-aligned commands counted by leftOf. Static helpers such as
 * save, refresh, delete, create and edit fill any group, and the instance methods of the same name
 * open the CRUD group and delegate to them.
 */
package uk.wellarix.mediamagic.fx.action;

import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javafx.beans.value.ObservableBooleanValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ToolBar;

import res.R;

import uk.wellarix.mediamagic.fxcommon.ObservableConstant;

public class RootCommand extends ACGroup<Void, RootCommand, RootCommand> {

	public static String INFO_BUTTON = "INFO";
	public static String MENU = "_Menu";
	public static String MENU_OPEN = "_Open...";
	public static String MENU_WITH_SELECTION = "_With Selection";
	public static String MENU_OPTIONS = "_Options";
	public static String MENU_PRINT = "_Print";
	public static String CRUD = "CRUD";
	@Deprecated
	public static String MENU_SAVE_AS = "_Save as...";

	/**
	 * Number of entries at the end of the command list that add keeps behind new commands, since
	 * add inserts at size minus leftOf; clear resets it to 0.
	 */
	int leftOf = 0;

	public RootCommand() {
		// No parent and no name: this is the top of the command tree.
		super(null, null);
		clear();
	}

	@SuppressWarnings("unchecked")
	@Override
	public RootCommand end() {
		super.end();

		return this;
	}

	@Override
	public void clear() {
		super.clear();
		// Reset before the defaults are added, so they are appended in order at the end of the
		// list.
		this.leftOf = 0;
		// get turns _Menu into the id Menu while the group keeps the underscored name; Open is a
		// nested menu inside it.
		menu(MENU)
		 .icon(R.icons.menu())
		 .text(null)
		  .menu(MENU_OPEN)
		  .end()
		  .end();

		begin(CRUD).end();
		menu(MENU_PRINT).icon('\uf02f').description("Print").text(null).end();
		menu(MENU_OPTIONS).text(null).description("Options").icon('\uf013').end();

		// Trace: after Options is added leftOf is 0; the first right() makes it 1, so anything
		// spring() adds through add lands before Options; the second right() raises it to 2, so
		// later add calls insert ahead of the last two entries.
		right();
		spring();
		right();
		end();
	}

	public RootCommand right() {
		this.leftOf++;
		return this;
	}

	public CommandGroup<RootCommand> begin(final String name) {
		return get(name);
	}

	public CommandGroup<RootCommand> menu(final String name) {
		CommandGroup<RootCommand> g = begin(name);
		// Only the menu hint differs from begin; how the hint is shown is left to CommandGroup.
		g.setMenuHint(true);
		return g;
	}

	public RootCommand crud() {
		return crud(true, true, true, true, true);
	}
    public RootCommand saveAndRefresh() {
    	return crud(false, false, true, true, false);
    }
    public RootCommand cru() {
		return crud(true, true, true, true, false);
	}
	/**
	 * Entries go in as create, edit, save, refresh, delete whatever the flags; create and delete
	 * get constant observables, the rest null ones, and the CRUD group is not ended here.
	 */
	public RootCommand crud(boolean create, boolean edit, boolean refresh, boolean save, boolean delete) {
		CommandGroup<RootCommand> g = begin(CRUD);
		if(create) {
			  create(g, ObservableConstant.TRUE);
		  }

		  if(edit) {
			  edit(g, null);
		  }
		  if(save) {
			  save(g, null);
		  }
		  if(refresh) {
			  refresh(g, null, null);
		  }
		  if(delete) {
			  delete(g, ObservableConstant.TRUE, ObservableConstant.FALSE);
		  }
		return this;
	}


	/**
	 * Trace with leftOf 2 and entries [A, B, S, O]: Cancel goes in at index 2 and leftOf becomes
	 * 3; Ok then goes in at 5 - 3 = 2, giving [A, B, Ok, Cancel, S, O] with leftOf 4.
	 */
	public RootCommand okCancel() {
		add(AC.id("cancel").text("Cancel")).right();
		add(AC.id("ok").text("Ok")).right();
		return self();
	}

	public RootCommand okCancel(EventHandler<ActionEvent> onOkPressed) {
		add(AC.id("cancel").text("Cancel")).right();
		add(AC.id("ok").text("Ok")
				  .addAction(onOkPressed)).right();
		return self();
	}

	public RootCommand okCancel(EventHandler<ActionEvent> onOkPressed, EventHandler<ActionEvent> onCancelPressed) {
		add(AC.id("cancel").text("Cancel")
				  .addAction(onCancelPressed)).right();
		add(AC.id("ok").text("Ok")
				  .addAction(onOkPressed)).right();
		return self();
	}

	/**
	 * Adds a save submenu to g with an icon and no text, the save shortcut and the flow-command
	 * flag, then lets op adjust it; returns g rather than the submenu, so calls keep chaining on
	 * the parent.
	 */
	public static CommandGroup<RootCommand> save(CommandGroup<RootCommand> g, Consumer<CommandGroup<CommandGroup<RootCommand>>> op) {
		CommandGroup<CommandGroup<RootCommand>> save = g.menu("save");
		save
				.description("Save data")
				.icon(R.icons.save())
				.text(null)
				;
		save.shortcut(ShortcutCombinations.SAVE);
		save.setRegisterFlowCommand(true);
		if(op!=null) {
			op.accept(save);
		}
		return g;
	}
	public RootCommand save() {
		// The consumer only makes the save entry visible at all times.
		save(begin("CRUD"), e->{
			CommandGroup group = e.visible(ObservableConstant.TRUE);
		}).end();
		return this;
	}
	public RootCommand save(Consumer<CommandGroup<CommandGroup<RootCommand>>> op) {
		save(begin("CRUD"), op).end();
		return this;
	}


	public RootCommand refresh() {
		refresh(begin("CRUD"), null, null).end();
		return this;
	}
	public RootCommand refresh(ObservableBooleanValue disabled) {
		refresh(begin("CRUD"), null, disabled).end();
		return this;
	}
	public static <T extends ACGroup<?,?, ?>> T
	refresh(T g,
			ObservableBooleanValue visible,
			ObservableBooleanValue disabled) {
		// Null visible or disabled values are passed straight to the command, as crud does.
		g.add(AC.id("refresh").icon(R.icons.refresh())
				  .description("Refresh data")
				  .shortcut(ShortcutCombinations.REFRESH)
				  .visible(visible)
				  .disable(disabled)
				  );
		return g;
	}
	public RootCommand delete(ObservableBooleanValue visible, ObservableBooleanValue disabled) {
		delete(begin("CRUD"), visible, disabled).end();
		return this;
	}
	public static <T extends ACGroup<?,?, ?>> T
	delete(T g,
			ObservableBooleanValue visible,
			ObservableBooleanValue disabled) {
		g.add(AC.id("delete").icon(R.icons.delete())
				  .shortcut(ShortcutCombinations.DELETE)
				  .description("Mark selected row for deletion")
				  .visible(visible)
				  .disable(disabled)
				  );
		return g;
	}
	public RootCommand create(ObservableBooleanValue visible) {
		create(begin("CRUD"), visible).end();
		return this;
	}
	public static <T extends ACGroup<?,?, ?>> T
	create(T g,
			ObservableBooleanValue visible) {
		// Unlike the other entries, new gets no shortcut and no disable binding.
		g.add(AC.id("new").icon(R.icons.newIcon())
				  .description("Insert a new row")
				  .visible(visible)
				  );
		return g;
	}

	public RootCommand edit() {
		edit(begin("CRUD"), null).end();
		return this;
	}
	public RootCommand edit(UnaryOperator<AC.ACString> e) {
		edit(begin("CRUD"), e).end();
		return this;
	}
	public static <T extends ACGroup<?,?, ?>> T
	edit(T g, UnaryOperator<AC.ACString> op) {
		// op may wrap or replace the command; whatever it returns is what goes into the group.
		if(op==null)
			g.add(AC.id("edit").icon(R.icons.edit())
			  .description("Edit selected row"));
		else
			g.add(op.apply(AC.id("edit").icon(R.icons.edit())
							  .description("Edit selected row")));
		return g;
	}


	public RootCommand back() {
		// A single back action is inserted at index 0, ahead of the main menu.
		return first( AC.createBackAction());
	}
	@Override
	public RootCommand add(AC<?, ?> c) {
		// indexOf uses equals, so an equal command is rejected. Example: with 6 entries and leftOf
		// 2, c goes to index 4.
		int i = getCommands().indexOf(c);
		if (i >= 0)
			throw new IllegalArgumentException("Command already exists");
		getCommands().add(getCommands().size() - leftOf, c);
		return this;
	}
	public RootCommand right(AC<?, ?> c) {
		int i = getCommands().indexOf(c);
		if (i >= 0)
			throw new IllegalArgumentException("Command already exists");
		System.out.println("Adding at "+ (getCommands().size() - leftOf) + " of "+getCommands().size());
		// Inserts one slot further right than add, then grows leftOf so c stays in the right-hand
		// tail. Example: 6 entries and leftOf 2 give index 5 and leftOf 3.
		getCommands().add(getCommands().size() - leftOf+1, c);
		right();
		return this;
	}
	public RootCommand first(AC<?, ?>... c) {
		// Every command is checked before any is inserted, so a duplicate leaves the list
		// unchanged; then each c[j] is inserted at index j, from the last down to the first.
		for (int j = c.length-1; j >= 0; j--) {
			int i = getCommands().indexOf(c[j]);
			if(i>=0)throw new IllegalArgumentException("Command already exists");
		}
		for (int j = c.length-1; j >= 0; j--) {
			getCommands().add(j, c[j]);
		}
		return this;
	}

	CommandGroup<RootCommand> get(final String name) {
		// Stripping underscores makes _Options and Options name the same group. An existing
		// non-group command with that id is an error; a missing group is created and inserted
		// through add, so it lands before the right-aligned tail.
		String id = name.indexOf('_') >= 0 ? name.replace("_", "") : name;
		AC<?, ?> c = getCommand(id);
		if (c != null) {
			if (c instanceof CommandGroup)
				return (CommandGroup<RootCommand>) c;
			else
				throw new IllegalArgumentException("This id does not belong to a group");
		} else {
			CommandGroup<RootCommand> g = new CommandGroup<RootCommand>(this, id, name);
			add(g);
			return g;
		}
	}

	public ToolBar asToolBar() {
		ToolBar m = new ToolBar();
		// Commands whose asNode returns null are skipped; each node goes through config before
		// joining the bar.
		for (AC<?, ?> c : getCommands()) {
			Node b = c.asNode();
			if (b != null) m.getItems().add(config(b));
		}
		return m;
	}

}
