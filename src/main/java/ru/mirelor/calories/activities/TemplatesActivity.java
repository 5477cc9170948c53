/*
 * Shows the stored eating-template names in a list where a tap opens the editor for that template
 * and each row's rename button opens a validating rename dialog. A long press or the choice menu
 * item switches the list into multi-select mode, and in that mode the menu offers deletion
 * instead. The isListViewInChoiceMode flag is read by the row binder, the click listeners, the
 * options menu and the back handling. changeMode keeps these in step by toggling the flag,
 * rebinding the rows and rebuilding the menu.
 */
package ru.mirelor.calories.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.ArrayAdapterEx;
import ru.mirelor.calories.tools.UITools;
import ru.mirelor.calories.widgets.CheckBoxLinearLayout;

public class TemplatesActivity extends NotificationReceiverActivity {
    private ListView lv;
    /**
     * Loaded once in onCreate and passed to the adapter; the rename handler replaces entries here
     * by row position before notifying the adapter.
     */
    private List<String> templates;
    private ArrayAdapterEx<String> adapter;
    /**
     * Starts false. It decides whether rows show checkboxes, whether taps open the editor, which
     * of the two menu items is visible and what Back does.
     */
    private boolean isListViewInChoiceMode;

    /**
     * Toggles the flag and the ListView choice mode together. Invalidating the adapter data makes
     * every visible row rebind, so the binder shows or hides its checkbox. invalidateOptionsMenu
     * leads to onPrepareOptionsMenu, which swaps the delete and choice items.
     */
    private void changeMode(){
        isListViewInChoiceMode = !isListViewInChoiceMode;
        if (isListViewInChoiceMode){
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else{
            lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
        // No adapter when the templates failed to load in onCreate.
        if (adapter != null) adapter.notifyDataSetInvalidated();
        invalidateOptionsMenu();
    }


    /**
     * getCheckedItemPositions holds an entry for each row whose check state was touched, including
     * rows checked and then unchecked again, so only entries with true are deleted. Example: check
     * rows 0 and 2, then uncheck 0, giving {0:false, 2:true}; only row 2's name is deleted and
     * returned. Rows are deleted from the database only, and the caller removes the returned names
     * from the adapter. An SQLException propagates out of the loop, and the caller then gets no
     * list.
     */
    public List<String> deleteTemplates() throws SQLException {
        SparseBooleanArray positions=lv.getCheckedItemPositions();
        List<String> removed=new ArrayList<>();
        for(int i=0;i<positions.size();i++)
            if (positions.get(positions.keyAt(i))){
                // Names are read by position while the adapter is still unchanged; removing rows
                // inside this loop would shift the positions that the later keys refer to.
                Core.get().deleteEatingTemplate(adapter.getItem(positions.keyAt(i)));
                removed.add(adapter.getItem(positions.keyAt(i)));
            }
        return removed;
    }

    /**
     * Builds the adapter over the shared templates list and sets the initial choice mode. onCreate
     * passes false, which matches the flag's starting value.
     */
    private void createAdapter(boolean multipleChoice){
        adapter=new ArrayAdapterEx<>(this, R.layout.item_eatings_template, R.id.eatingsTemplateName, templates);
        adapter.setNotifyOnChange(true);

        adapter.setViewBinder(new ArrayAdapterEx.ViewBinder<String>() {
            @Override
            public boolean setViewValue(TextView view, final int position, final String data, View row) {
                // The row root is cast directly, so the item_eatings_template layout must have a
                // CheckBoxLinearLayout as its root.
                CheckBoxLinearLayout cbll =(CheckBoxLinearLayout)row;
                if (isListViewInChoiceMode){
                    cbll.setCheckBoxVisibility(View.VISIBLE);
                }else {
                    cbll.setCheckBoxVisibility(View.GONE);
                }

                // A new listener is attached on every bind, so the captured position and name
                // always belong to the item the recycled row currently shows.
                row.findViewById(R.id.eatingsTemplateRename).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder builder= new AlertDialog.Builder(TemplatesActivity.this, R.style.AlertDialogTheme);
                        builder.setTitle(R.string.rename_template);
                        View editTemplateNameView = LayoutInflater.from(TemplatesActivity.this).inflate(R.layout.input_string_dialog_view, null);
                        TextView tv=editTemplateNameView.findViewById(R.id.inputLabel);
                        tv.setText(R.string.template_name_colon);
                        final EditText input = editTemplateNameView.findViewById(R.id.inputEditText);
                        input.setText(data);
                        input.selectAll();
                        // Restricts typed names through the filter UITools supplies.
                        input.setFilters(UITools.getLetterDigitSpaceDotMinusInptuFilter());
                        final TextView errMsg=editTemplateNameView.findViewById(R.id.inputErrorMessage);
                        builder.setView(editTemplateNameView);

                        // A null listener here only creates the button; the real handler is
                        // attached in onShow, so a failed check can keep the dialog open instead
                        // of the button closing it.
                        builder.setPositiveButton(getString(R.string.saving), null);
                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });

                        final AlertDialog b = builder.create();
                        b.setOnShowListener(new DialogInterface.OnShowListener() {

                            @Override
                            public void onShow(final DialogInterface dialog) {

                                // getButton only returns the button once the dialog is shown,
                                // which is why the handler is attached inside the show listener.
                                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        // An empty name shows an inline error and leaves the
                                        // dialog open.
                                        if (input.getText().toString().isEmpty()) {
                                            errMsg.setText(R.string.template_need_name);
                                            errMsg.setVisibility(View.VISIBLE);
                                            return;
                                        }
                                        String enteredName = input.getText().toString();

                                        // The check covers every stored name, including this
                                        // template's current one, so saving the name unchanged
                                        // reports it as taken.
                                        if (Core.get().isEatingTemplateExists(enteredName)) {
                                            errMsg.setText(R.string.template_need_another_name);
                                            errMsg.setVisibility(View.VISIBLE);
                                            return;
                                        }
                                        try {
                                            // The database is renamed first. On failure, the list
                                            // and the dialog stay as they were and an error dialog
                                            // is shown.
                                            EatingTemplate.getDAO().rename(data, enteredName);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            UITools.showErrorDialog(TemplatesActivity.this, getString(R.string.error), getString(R.string.template_save_error), e);
                                            return;
                                        }
                                        // Only after the database succeeds is the displayed name
                                        // replaced at the captured position and the list
                                        // refreshed.
                                        templates.set(position, enteredName);
                                        adapter.notifyDataSetChanged();
                                        dialog.dismiss();
                                    }
                                });
                            }
                        });
                        b.show();
                    }
                });

                return false;
            }
        });
        lv.setAdapter(adapter);
        if (multipleChoice) {
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }else
        {
            lv.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_templates);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        lv=findViewById(R.id.templatesListView);
        try {
            // If loading throws, no adapter or item listeners are set and the list stays empty;
            // changeMode already allows for a null adapter.
            templates = Core.get().getEatingTemplateNames();
            createAdapter(false);
            // A long press only enters selection mode and never leaves it. Returning true consumes
            // the event, so no item click follows.
            lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {
                    if (!isListViewInChoiceMode){
                        changeMode();
                    }
                    return true;
                }
            });
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // In selection mode, taps only toggle checks through the ListView choice mode.
                    // Otherwise the tapped name is passed to EditTemplateActivity under the
                    // "template_name" extra.
                    if (!isListViewInChoiceMode) {
                        Intent intent = new Intent(TemplatesActivity.this, EditTemplateActivity.class);
                        intent.putExtra("template_name", adapter.getItem(i));
                        startActivity(intent);
                    }
                }
            });

        } catch (SQLException e) {
            e.printStackTrace();
            UITools.showErrorDialog(TemplatesActivity.this,getString(R.string.load_template_error),null, e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.templates_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar up arrow goes through onBackPressed, so in selection mode it only leaves
            // that mode.
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.menu_delete_templates: {
                List<String> removedTemplates=null;
                try{
                    // Removes the deleted names from the adapter by value, after deleteTemplates
                    // has finished reading positions.
                    removedTemplates=deleteTemplates();
                    if (removedTemplates!=null){
                        for (String templateName: removedTemplates)
                            adapter.remove(templateName);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    UITools.showErrorDialog(TemplatesActivity.this,getString(R.string.template_delete_error),null, e);
                }finally {
                    // Selection mode is always left after a delete attempt, whether it succeeded
                    // or not.
                    changeMode();
                }
                break;
            }
            case R.id.menu_choice_templates:{
                changeMode();
            }
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Exactly one of the two items is visible: delete while selecting, choice otherwise.
        MenuItem mi=menu.findItem(R.id.menu_delete_templates);
        MenuItem choiceItem =menu.findItem(R.id.menu_choice_templates);

        if (isListViewInChoiceMode){
            mi.setVisible(true);
            choiceItem.setVisible(false);
        }else {
            mi.setVisible(false);
            choiceItem.setVisible(true);
        }



        return true;
    }


    @Override
    public void onBackPressed() {
        // Back first leaves selection mode; only a second press closes the screen.
        if (isListViewInChoiceMode){
            changeMode();
        }else{
            super.onBackPressed();
        }
    }
}
