/*
 * Turns the shared list of NetEditBaseItem rows into list views, with one layout per item kind:
 * integer edit, protocol choice and pass/drop pair. Each row opens an AlertDialog on click. The
 * dialog is filled in its show listener, and its OK button writes the new value into the item and
 * refreshes the value text in the row view cached on that item. getView caches each built view on
 * its item and gives every position its own view type, so a row's view is built once and reused.
 * setEnabled switches all rows, and with them their click handlers, on or off.
 */
package com.tencent.qnet.ui.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tencent.qnet.R;

import java.util.List;

public class NetEditAdapter
        extends BaseAdapter {
    private Context context;
    private List<NetEditBaseItem> items;
    /**
     * Applied to every row view in getView and returned for every position by isEnabled.
     */
    private boolean m_enabled = true;

    public NetEditAdapter(Context context, List<NetEditBaseItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Builds the pass/drop row, showing the item name as is and its "pass / drop" text; a click
     * opens a two-field dialog.
     */
    @NonNull
    private View createConDropView(ViewGroup parent, NetEditBaseItem item) {
        final NetEditConDropItem condrop = (NetEditConDropItem) item;

        View conDropView = LayoutInflater.from(context)
                .inflate(R.layout.layout_net_con_drop_item, parent, false);

        {
            final TextView name = conDropView.findViewById(R.id.edit_name);
            name.setText(item.getName());

            final TextView value = conDropView.findViewById(R.id.editTextValue);
            value.setText(condrop.toString());
        }

        conDropView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // The row's parent ListView and the row's position in it give the current item,
                // read fresh on each click.
                ListView list = (ListView) v.getParent();
                NetEditConDropItem item = (NetEditConDropItem)
                        ((NetEditAdapter) list.getAdapter())
                                .getItem(list.getPositionForView(v));
                Context context = v.getContext();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final String title = item.getName();
                // setView with a layout id inflates only when the dialog is shown, so its fields
                // are looked up in the show and button listeners rather than here.
                builder.setTitle(title).setView(R.layout.layout_dialog_condrop);

                builder.setPositiveButton(v.getResources().getString(R.string.dialog_btn_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog cd = (AlertDialog) dialog;

                                EditText passText = cd.findViewById(R.id.edit_pass);
                                EditText dropText = cd.findViewById(R.id.edit_drop);

                                int value_pass = 0;
                                int value_drop = 0;
                                // Empty or out-of-int-range text becomes 0, as in the edit dialog.
                                try {
                                    // Each field parses on its own, so a bad pass value still lets
                                    // a valid drop value through.
                                    value_pass = Integer.parseInt(passText.getText().toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    value_drop = Integer.parseInt(dropText.getText().toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Both numbers are stored together, then the row text is rebuilt;
                                // pass 5 and drop 2 read "5 / 2".
                                item.setItemValue(value_pass, value_drop);
                                TextView view = item.getView().findViewById(R.id.editTextValue);
                                view.setText(item.toString());
                            }
                        });
                // Cancel has no listener, so it just closes the dialog and leaves the item
                // unchanged.
                builder.setNegativeButton(v.getResources().getString(R.string.dialog_btn_cancel), null);

                AlertDialog dialog = builder.create();
                // Captured when the dialog opens, so the fields start from the item's state at
                // that moment.
                final int value_pass = item.getPass();
                final int value_drop = item.getDrop();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialog) {
                        AlertDialog cd = (AlertDialog) dialog;
                        EditText passText = cd.findViewById(R.id.edit_pass);
                        EditText dropText = cd.findViewById(R.id.edit_drop);

                        passText.setText(String.format("%d", value_pass));
                        dropText.setText(String.format("%d", value_drop));

                        // to show keyboard automatically.
                        InputMethodManager imm = (InputMethodManager) NetEditAdapter.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        // getSystemService may return null, and the keyboard toggle is skipped
                        // then.
                        if (imm != null)
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        // Selecting the pass text lets the first keystroke replace it.
                        passText.selectAll();
                    }
                });
                dialog.show();
            }
        });

        return conDropView;
    }

    /**
     * Builds the integer row; its title comes from getStringResourceByName rather than the raw
     * key.
     */
    @NonNull
    private View createEditView(ViewGroup parent, NetEditBaseItem item) {
        final NetEditTextItem edit = (NetEditTextItem) item;

        View editView = LayoutInflater.from(context)
                .inflate(R.layout.layout_net_edit_item, parent, false);

        final String title;
        {
            final TextView name = editView.findViewById(R.id.edit_name);
            // Resolved once per view build and captured by the click handler as the dialog title.
            title = getStringResourceByName(context, edit.getName());
            name.setText(title);

            final TextView value = editView.findViewById(R.id.editTextValue);
            value.setText(edit.toString());
        }

        editView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ListView list = (ListView) v.getParent();
                NetEditTextItem item = (NetEditTextItem)
                        ((NetEditAdapter) list.getAdapter())
                                .getItem(list.getPositionForView(v));
                Context context = v.getContext();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(title).setView(R.layout.layout_dialog_edit);

                builder.setPositiveButton(v.getResources().getString(R.string.dialog_btn_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog cd = (AlertDialog) dialog;
                                EditText editText = cd.findViewById(R.id.editValue);

                                int value;
                                try {
                                    // Any parse failure, such as empty text, letters or a number
                                    // beyond int range, stores 0.
                                    value = Integer.parseInt(editText.getText().toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    value = 0;
                                }

                                item.setItemValue(value);
                                // item.getView() is the row cached in getView, so the new value
                                // shows without rebuilding the list.
                                TextView view = item.getView().findViewById(R.id.editTextValue);
                                view.setText(item.toString());
                            }
                        });
                builder.setNegativeButton(v.getResources().getString(R.string.dialog_btn_cancel), null);

                AlertDialog dialog = builder.create();
                // Captured for the show listener, which writes it into the field once the dialog's
                // views exist.
                final int value = item.getValue();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialog) {
                        AlertDialog cd = (AlertDialog) dialog;
                        EditText editText = cd.findViewById(R.id.editValue);
                        editText.setText(String.format("%d", value));

                        // to show keyboard automatically.
                        InputMethodManager imm = (InputMethodManager) NetEditAdapter.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        // Select-all makes typing replace the old number rather than append to it.
                        editText.selectAll();
                    }
                });
                dialog.show();
            }
        });

        return editView;
    }

    /**
     * Builds the protocol row, showing the item name and its current protocol string.
     */
    @NonNull
    private View createProtocolView(ViewGroup parent, NetEditBaseItem item) {
        final NetEditProtocolItem protocol = (NetEditProtocolItem) item;

        View protocolView = LayoutInflater.from(context)
                .inflate(R.layout.layout_net_protocol_item, parent, false);

        {
            final TextView edit = protocolView.findViewById(R.id.edit_name);
            edit.setText(item.getName());

            final TextView value = protocolView.findViewById(R.id.editTextValue);
            value.setText(protocol.toString());
        }

        protocolView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                ListView list = (ListView) v.getParent();
                NetEditProtocolItem item = (NetEditProtocolItem)
                        ((NetEditAdapter) list.getAdapter())
                                .getItem(list.getPositionForView(v));
                Context context = v.getContext();

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                final String title = item.getName();
                builder.setTitle(title).setView(R.layout.layout_dialog_protocol);

                builder.setPositiveButton(v.getResources().getString(R.string.dialog_btn_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlertDialog cd = (AlertDialog) dialog;

                                RadioGroup group = cd.findViewById(R.id.radiogroup_protocol);

                                int radioId = group.getCheckedRadioButtonId();

                                RadioButton radioBtn = cd.findViewById(radioId);

                                // The checked button's label becomes the item's value, which is
                                // also the text the row then shows.
                                String value = radioBtn.getText().toString();

                                item.setItemValue(value);
                                TextView view = item.getView().findViewById(R.id.editTextValue);
                                view.setText(item.toString());
                            }
                        });
                builder.setNegativeButton(v.getResources().getString(R.string.dialog_btn_cancel), null);

                AlertDialog dialog = builder.create();
                // The current protocol decides which generated radio button starts checked.
                final String value = item.getValue();

                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface dialog) {
                        AlertDialog cd = (AlertDialog) dialog;

                        RadioGroup group = cd.findViewById(R.id.radiogroup_protocol);
                        Resources res = cd.getContext().getResources();

                        // Buttons are added here, after the dialog's layout exists; a value equal
                        // to no array entry leaves none checked.
                        String[] items = res.getStringArray(R.array.arr_protocols);
                        for (int i = 0; i < items.length; i++) {
                            RadioButton radioButton = new RadioButton(cd.getContext());
                            radioButton.setText(items[i]);

                            if (items[i].equals(value))
                                radioButton.setChecked(true);

                            group.addView(radioButton);
                        }
                    }
                });
                dialog.show();
            }
        });

        return protocolView;
    }

    /**
     * Looks up the string resource named "net_title_" plus the key, so key x gives net_title_x;
     * getIdentifier returns 0 when no such resource exists, and then the key itself is the title.
     */
    private String getStringResourceByName(Context context, String name) {
        String packageName = context.getPackageName();
        int resId = context.getResources().getIdentifier(String.format("net_title_%s", name), "string", packageName);

        if (resId == 0)
            return name;

        return context.getString(resId);
    }

    /**
     * Unlike the activity's helper, this also sets the enabled state; a disabled row view does not
     * run its click listener, so read-only rows open no dialog.
     */
    private static void setEnabledAll(View v, boolean enable) {
        v.setEnabled(enable);
        v.setFocusable(enable);

        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                setEnabledAll(g.getChildAt(i), enable);
        }
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int index) {
        return this.items.get(index);
    }

    /**
     * Ids are simply positions.
     */
    public long getItemId(int index) {
        return index;
    }

    /**
     * Each position is its own view type, matched by getViewTypeCount, so a recycled convertView
     * can only come from the same position and needs no rebinding.
     */
    public int getItemViewType(int index) {
        return index;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        NetEditBaseItem item = (NetEditBaseItem) getItem(position);

        View view = convertView;

        // With no recycled view, a view already cached on the item is returned as is; otherwise
        // one is built by the item's kind.
        if (convertView == null) {
            if (item.getView() != null)
                return item.getView();

            if (item.isTypeEdit())
                view = createEditView(parent, item);
            else if (item.isTypeProtocol())
                view = createProtocolView(parent, item);
            else if (item.isTypeConDrop())
                view = createConDropView(parent, item);
        }

        // The enabled state is reapplied to new and recycled views, then the view is cached on the
        // item for the dialogs' OK handlers.
        setEnabledAll(view, m_enabled);
        item.setView(view);
        return view;
    }

    public int getViewTypeCount() {
        // Must stay equal to the number of items, since getItemViewType returns positions up to
        // getCount minus one.
        return getCount();
    }

    public boolean isEnabled(int index) {
        return m_enabled;
    }

    /**
     * Takes effect for views built or recycled afterwards in getView; the activity calls it before
     * setAdapter.
     */
    public void setEnabled(boolean m_enabled) {
        this.m_enabled = m_enabled;
    }
}
