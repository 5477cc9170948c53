/*
 * Shows and edits the entries of one named eating template. onCreate loads the entries for the
 * template name passed in the intent and binds them to a nested list through ObjectAdapter with a
 * custom binder. It also sets a floating button that opens EditEatingActivity to add an entry.
 * onActivityResult turns a returned new entry into an EatingTemplate, stores it through the DAO
 * and reloads the whole template into the adapter. Row delete buttons and the list's context menu
 * both go through deleteItem, which asks for confirmation before removing the entry from the
 * database and the adapter.
 */
package ru.mirelor.calories.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.mirelor.calories.Core;
import ru.mirelor.calories.ORM.model.EatingTemplate;
import ru.mirelor.calories.R;
import ru.mirelor.calories.tools.ObjectAdapter;
import ru.mirelor.calories.tools.UITools;
import ru.mirelor.calories.widgets.NestedListView;

public class EditTemplateActivity extends AppCompatActivity
{
   /**
    * Request code sent with startActivityForResult and checked in onActivityResult to recognise
    * results from EditEatingActivity.
    */
   public static final int REQUEST_EDIT_EATING=4;
   /**
    * Time of the last loaded or added entry, offered as the default time for the next new entry;
    * null means no custom time.
    */
   private String lastTimeStr;
   private String templateName;
   private List<EatingTemplate> eatingTemplates;
   private ObjectAdapter<EatingTemplate> adapter;
   private final int MENU_DELETE=1;
   private NestedListView listView;
//*************************************************************************************************
   private class TemplateViewBinder implements ObjectAdapter.ViewBinder<EatingTemplate>
   {
      @Override
      public boolean setViewValue(View view,
                                  Object object,
                                  String fieldName,
                                  int position,
                                  View row,
                                  final EatingTemplate item)
      {
         // The product column shows the entry's product name rather than a raw field value.
         if (fieldName.equals("product"))
         {
            TextView tv=(TextView)view;
            tv.setText(item.getProductName());
            return true;
         }
         else
         if (view instanceof ImageButton)
         {
            // Any ImageButton in the row is the delete button; its click listener is replaced on
            // every bind so it always refers to the row's current item.
            ImageButton btn=(ImageButton)view;
            btn.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  // item is the final parameter captured for this row, so each button deletes its
                  // own entry.
                  deleteItem(item);
               }
            });
            return true;
         }
         return false;
      }
   }
//*************************************************************************************************
   private void deleteItem(final EatingTemplate item)
   {
      AlertDialog.Builder builder=new AlertDialog.Builder(this,R.style.AlertDialogTheme);
      builder.setTitle(getString(R.string.delete_eating));
      builder.setMessage(getString(R.string.ask_delete)+" "+item.getProductName()+"?");
      // Not cancelable, so the dialog closes only through Yes or No.
      builder.setCancelable(false);
      builder.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialogInterface, int i)
         {
            try
            {
               // The database delete runs first; if it throws, removeItem is skipped and the row
               // stays visible, keeping the list in step with storage.
               EatingTemplate.getDAO().delete(item);
               adapter.removeItem(item);
            }
            catch (SQLException e)
            {
               e.printStackTrace();
            }
         }
      });
      builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialogInterface, int i)
         {
            dialogInterface.cancel();
         }
      });
      AlertDialog dialog=builder.create();
      dialog.show();
   }
//*************************************************************************************************
   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_edit_template);
      Toolbar toolbar=findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      if (getSupportActionBar()!=null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      // The template name selects which entries are loaded, becomes the toolbar title and is
      // stamped on every entry added later.
      templateName=getIntent().getStringExtra("template_name");
      getSupportActionBar().setTitle(templateName);
      try
      {
         eatingTemplates=Core.get().getEatingTemplate(templateName);
      }
      catch (SQLException e)
      {
         e.printStackTrace();
         Toast.makeText(this,R.string.load_template_error2,Toast.LENGTH_LONG).show();
         // If loading fails, the activity closes; the return keeps the rest of setup from using a
         // list that was never loaded.
         finish();
         return;
      }
      // The last entry's time becomes the default; an empty template leaves lastTimeStr null, so
      // the first added entry starts without a custom time.
      if (eatingTemplates.size()>0)
      {
         lastTimeStr=eatingTemplates.get(eatingTemplates.size()-1).getTime();
      }
      // from and to are paired by index: the second "time" maps to the delete button, which the
      // binder handles as an ImageButton instead of filling in text.
      String[] from={"time","product","weight","time"};
      int[] to={R.id.itemEditEatingTemplateTime,
         R.id.itemEditEatingTemplateProduct,
         R.id.itemEditEatingTemplateWeight,
         R.id.itemEditEatingTemplateDelBtn};
      adapter=new ObjectAdapter<EatingTemplate>(this,
         EatingTemplate.class,
         eatingTemplates,
         R.layout.item_edit_eatings_template,
         from,to);
      adapter.setViewBinder(new TemplateViewBinder());
      listView=findViewById(R.id.editTemplateListView);
      // Registering the list lets a long press on a row build the menu in onCreateContextMenu.
      registerForContextMenu(listView);
      listView.setAdapter(adapter);
      FloatingActionButton fab=findViewById(R.id.editTemplatefab);
      fab.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            Intent intent=new Intent(EditTemplateActivity.this,EditEatingActivity.class);
            intent.putExtra("EditEatingActivity.isEdit",false);
            // Today's date is formatted as day.month.year with two-digit day and month.
            intent.putExtra("EditEatingActivity.Date",new SimpleDateFormat("dd.MM.yyyy").format(new Date()));
            // The custom-time flag is true only when there is a previous time to reuse.
            intent.putExtra("EditEatingActivity.IsCustomTime",lastTimeStr!=null);
            intent.putExtra("EditEatingActivity.Time",lastTimeStr);
            intent.putExtra("EditEatingActivity.isTemplateItem",true);
            startActivityForResult(intent,REQUEST_EDIT_EATING);
         }
      });
   }
//*************************************************************************************************
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      if (requestCode==REQUEST_EDIT_EATING)
      {
         if (resultCode==RESULT_OK && data!=null)
         {
            data.getLongExtra("EditEatingActivity.EatingItem.id",-1);
            boolean isEdit=data.getBooleanExtra("EditEatingActivity.isEdit",false);
            // Only new entries are built and saved here; an edit result just falls through to the
            // reload below.
            if (!isEdit)
            {
               boolean IsCustomTime=data.getBooleanExtra("EditEatingActivity.IsCustomTime",false);
               // Remembering the returned time means the next added entry defaults to the same
               // time as this one.
               if (IsCustomTime) lastTimeStr=data.getStringExtra("EditEatingActivity.Time");
               else lastTimeStr=null;
               EatingTemplate item=new EatingTemplate();
               item.setCustomBase(data.getBooleanExtra("EditEatingActivity.isCustomBase",false));
               // Any extra missing from the result leaves its field at the default of -1, or false
               // for the custom-base flag.
               item.setProductId(data.getIntExtra("EditEatingActivity.ProductID",-1));
               item.setTemplateName(templateName);
               item.setTime(lastTimeStr);
               item.setWeight(data.getIntExtra("EditEatingActivity.ItemWeight",-1));
               item.setProfile(Core.get().getCurrentProfile());
               item.setProteins(data.getDoubleExtra("EditEatingActivity.ProtItem",-1));
               item.setFats(data.getDoubleExtra("EditEatingActivity.FatItem",-1));
               item.setCarbohydrates(data.getDoubleExtra("EditEatingActivity.CarbItem",-1));
               item.setCalories(data.getIntExtra("EditEatingActivity.CalItem",-1));
               item.setBreadUnits(data.getDoubleExtra("EditEatingActivity.ItemBread",-1));
               item.setGN(data.getDoubleExtra("EditEatingActivity.ItemGN",-1));
               item.setComment(data.getStringExtra("EditEatingActivity.Comment"));
               item.setCustomName(data.getStringExtra("EditEatingActivity.CustomName"));
               try
               {
                  // A failed create shows an error dialog, but the reload below still runs, so the
                  // list shows what is actually stored.
                  EatingTemplate.getDAO().create(item);
               }
               catch (SQLException e)
               {
                  e.printStackTrace();
                  UITools.showErrorDialog(this,getString(R.string.error),getString(R.string.template_save_error),e);
               }
            }
            try
            {
               // The list is reloaded from the database instead of appending the new item, so its
               // order follows what getEatingTemplate returns.
               eatingTemplates=Core.get().getEatingTemplate(templateName);
               adapter.setItems(eatingTemplates);
            }
            catch (SQLException e)
            {
               e.printStackTrace();
            }
         }
      }
      // The superclass is called for every request code, including ones handled above.
      super.onActivityResult(requestCode,resultCode,data);
   }
//*************************************************************************************************
   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu,v,menuInfo);
      int id=v.getId();
      if (id==R.id.editTemplateListView)
      {
         // The delete entry is added only for the template list, the one view registered for a
         // context menu.
         menu.add(0,MENU_DELETE,1,R.string.menu_delete);
      }
   }
//*************************************************************************************************
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      int id=item.getItemId();
      if (id==android.R.id.home)
      {
         // The toolbar's up arrow acts the same as the back button.
         onBackPressed();
         return true;
      }
      return super.onOptionsItemSelected(item);
   }
//*************************************************************************************************
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      int id=item.getItemId();
      if (id==MENU_DELETE)
      {
         AdapterView.AdapterContextMenuInfo info=(AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
         // info.position indexes the adapter rows directly to find the long-pressed entry.
         EatingTemplate item2Delete=adapter.getItem(info.position);
         deleteItem(item2Delete);
      }
      // Returns false even after handling the delete.
      return false;
   }
}
