/*
 * Lists table groups as one button each in a dialog and hands the tapped group back through
 * listener.onResult before dismissing. groups comes from the constructor or the public field and
 * must be set before the view is created, because addGroupButtons iterates it directly.
 */
package app.receipt;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import app.common.ResultListener;
import app.ui.AlertDialogFragment;

import com.beltetor.liverest.R;
import com.beltetor.liverest.database.model.entities.Erp_Group;

import java.util.List;
import java.util.Objects;

@SuppressLint("ValidFragment")
public class TableGroupFragment extends AlertDialogFragment {

    LinearLayout container;
    public ResultListener listener;
    /**
     * Public so a caller using the empty constructor can assign it; it must be non-null before the
     * view is built.
     */
    public List<Erp_Group> groups;

    public TableGroupFragment(){}

    public TableGroupFragment(List<Erp_Group> data)
    {
        groups = data;
    }

    private void addGroupButtons()
    {
        for (Erp_Group group : groups) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = 10;

            Button button = new Button(getContext());
            // The view id comes from the text form of the group id, so that id must parse as an
            // int or parseInt throws NumberFormatException.
            button.setId(Integer.parseInt(group.getId().toString()));
            button.setText(group.getGroupName());
            button.setPadding(10, 10, 10, 10);
            // The whole group object is stored in the tag, which onGroupClick casts back and
            // passes to the listener.
            button.setTag(group);
            button.setTextColor(getResources().getColor(R.color.white));
            button.setBackground(getResources().getDrawable(R.drawable.pos_child_menu_bg));
            button.setOnClickListener(view -> onGroupClick(button, view));

            container.addView(button, layoutParams);

        }
    }

    private void onGroupClick(Button groupButton, View view)
    {
        // vibrate and the listener both run inside try, so dismiss happens even if either one
        // throws.
        try
        {
            vibrate();

            Erp_Group group = (Erp_Group) groupButton.getTag();
            listener.onResult(group);

        }finally
        {
            dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null)
        {
            Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setTitle(getString(R.string.tableGroups));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Recreated by the system: the caller and its data are gone, so the dialog closes.
        if (savedInstanceState != null) { dismiss(); return null; }
        View view = inflater.inflate(R.layout.fragment_table_group, container, false);

        // The this. prefix is needed because the onCreateView parameter named container shadows
        // the field.
        this.container = view.findViewById(R.id.linearTableGroup);

        // Removes any children the layout itself defines before adding one button per group.
        if (this.container != null) {
            this.container.removeAllViews();
            this.addGroupButtons();
        }

        return view;
    }

}
