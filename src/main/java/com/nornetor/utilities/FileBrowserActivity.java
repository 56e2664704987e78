package com.nornetor.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Lets the user pick a file on external storage, either an existing file to open or a name to save
 * under, and returns its full path to the caller.
 */
public class FileBrowserActivity extends Activity 
{
	/**
	 * These keys are shared by the launch intent, the saved instance state and the result intent,
	 * so renaming one changes all three.
	 */
	public static final String SAVE_FILE = "SAVE_FILE";
	public static final String SELECTED_FILE = "SELECTED_FILE";
	public static final String CURRENT_FOLDER = "CURRENT_FOLDER";
	
	private LinearLayout	m_mainLayout = null;
	private LinearLayout	m_buttonLayout = null;
	private TextView		m_currentFolderTextView = null;
	private ListView		m_listView = null;
	private Button			m_selectButton = null;
	private Button			m_cancelButton = null;
	private TextView		m_selectedFileTextView = null;
	private EditText		m_selectedFileEditText = null;
	
    private String m_externalRootFolder = new String();
    private final String PARENT_FOLDER_TEXT = "..";
   	private String m_currentFolder = new String();
   	private String m_currentFile = new String();
   	private boolean m_saveFile = false;
   	
   	private BitmapArrayAdapter m_adapter = null;
   	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The check only shows a dialog. onCreate carries on building the browser, and the
		// activity finishes when the user presses OK.
		checkExternalStorageAvailable();
		
		// Has app been closed?
		if (savedInstanceState != null)
		{
			// m_saveFile must be restored before createBrowserLayout, because it decides whether
			// the file field is an editable EditText or a read-only TextView.
			m_saveFile = savedInstanceState.getBoolean(FileBrowserActivity.SAVE_FILE);
			m_currentFile = savedInstanceState.getString(FileBrowserActivity.SELECTED_FILE);
			m_currentFolder = savedInstanceState.getString(FileBrowserActivity.CURRENT_FOLDER);
			
    		// The layout is rebuilt from scratch. The saved folder is then listed and the saved
    		// file name is put back into whichever field exists.
    		createBrowserLayout();
    		updateCurrentFolder(m_currentFolder);
    		
    		if (m_selectedFileEditText != null)
    		{
    			m_selectedFileEditText.setText(m_currentFile);
    		}
    		
    		if (m_selectedFileTextView != null)
    		{
    			m_selectedFileTextView.setText(m_currentFile);
    		}
    		
		}
		else // New instance
		{
			Intent launchIntent = this.getIntent();
    		if (launchIntent != null)
    		{
    			// Open mode is the default when the extra is absent. It is read before
    			// createBrowserLayout for the same reason as on restore.
    			m_saveFile = launchIntent.getBooleanExtra(FileBrowserActivity.SAVE_FILE, false);
    		}
			// Get root folder of external storage
    		File	externalDirectory = Environment.getExternalStorageDirectory();
    		m_externalRootFolder = externalDirectory.getAbsolutePath();
    		
    		createBrowserLayout();
    		// A new browser always starts at the external storage root, but Back and ".." can
    		// climb above it up to "/".
    		updateCurrentFolder(m_externalRootFolder);
		}
	}
	
	private void createBrowserLayout()
	{
		m_mainLayout = new LinearLayout(this);
		m_mainLayout.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		m_mainLayout.setLayoutParams(lp);
		
		m_currentFolderTextView = new TextView(this);
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_currentFolderTextView.setLayoutParams(lp);
		m_mainLayout.addView(m_currentFolderTextView);
		m_listView = new ListView(this);
		// TableLayout.LayoutParams extends LinearLayout.LayoutParams, so height 0 with weight 1
		// makes the list take all the space left in the vertical layout and keeps the file field
		// and buttons on screen.
		TableLayout.LayoutParams listLayout = new TableLayout.LayoutParams(
		           ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		m_listView.setLayoutParams(listLayout);
		m_listView.setFastScrollEnabled(true);
		m_adapter = new BitmapArrayAdapter(this);
		m_listView.setAdapter(m_adapter);
		m_mainLayout.addView(m_listView);
		
		LinearLayout selectedFileLayout = new LinearLayout(this);
		selectedFileLayout.setOrientation(LinearLayout.HORIZONTAL);
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		selectedFileLayout.setLayoutParams(lp);
		m_mainLayout.addView(selectedFileLayout);
		
		TextView fileText = new TextView(this);
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		fileText.setLayoutParams(lp);
		fileText.setText("File:");
		selectedFileLayout.addView(fileText);
		
		// Exactly one of the two file fields exists and the other is set to null. Every later
		// access picks the field by m_saveFile.
		if (m_saveFile)
		{
			m_selectedFileEditText = new EditText(this);
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			m_selectedFileEditText.setLayoutParams(lp);
			m_selectedFileEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			m_selectedFileEditText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			selectedFileLayout.addView(m_selectedFileEditText);
			m_selectedFileTextView = null;
		}
		else
		{
			m_selectedFileTextView = new TextView(this);
			lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			m_selectedFileTextView.setLayoutParams(lp);
			selectedFileLayout.addView(m_selectedFileTextView);
			m_selectedFileEditText = null;
		}
		
		m_buttonLayout = new LinearLayout(this);
		m_buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_buttonLayout.setLayoutParams(lp);
		m_mainLayout.addView(m_buttonLayout);
		m_selectButton = new Button(this);
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_selectButton.setLayoutParams(lp);
		m_selectButton.setText("Select File");
		m_buttonLayout.addView(m_selectButton);
		m_cancelButton = new Button(this);
		lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		m_cancelButton.setLayoutParams(lp);
		m_cancelButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		m_cancelButton.setText("Cancel");
		m_buttonLayout.addView(m_cancelButton);
		
		m_selectButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
      		{
				selectButtonClicked();
      		}
		});
		
		m_cancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
      		{
				cancelButtonClicked();
      		}
		});
		
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
		   @Override
		   public void onItemClick(AdapterView<?> parent, final View view,
				   final int position, final long id)
		   {
			   // m_adapter is read at click time, so this follows the new adapter that
			   // populateListView creates on every folder change.
			   listItemSelected(m_adapter.getText(position), position);
		   }
		});
		
		setContentView(m_mainLayout);
	}

	/**
	 * These keys match those read back in onCreate. The external root folder is not saved.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		outState.putBoolean(FileBrowserActivity.SAVE_FILE, m_saveFile);
		outState.putString(FileBrowserActivity.CURRENT_FOLDER, m_currentFolder);
		outState.putString(FileBrowserActivity.SELECTED_FILE, m_currentFile);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Only the first Back event of a press is handled, so holding the key does not climb
		// several folders. Other keys get the default handling.
		boolean consumed = keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
		
		// Back button?
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			// Update current folder to parent folder
			String folder = m_currentFolder;
			// The parent is everything before the last "/". For "/mnt/sdcard" that is "/mnt". For
			// "/mnt" the separator is at index 0, so the result is "/" rather than an empty
			// string.
			int sepPos = folder.lastIndexOf("/");
			
			// Only allow navigation to parent if not at root (represented as "/")
			if (folder.compareTo("/") != 0)
			{
				if (sepPos != 0)
				{
					folder = folder.substring(0, sepPos);
				}
				else	// Going to root folder
				{
					folder = folder.substring(0, 1);
				}
				// In open mode a file picked in the folder being left is no longer selected.
				if (m_selectedFileTextView != null)
				{
					m_currentFile = "";
					m_selectedFileTextView.setText("");
				}
				updateCurrentFolder(folder);
			}
			else	// At root - so stop activity
			{
				// At "/" there is no parent, so Back cancels the browser, the same as the Cancel
				// button.
				setResult(RESULT_CANCELED);
				finish();
			}			
		}
		
		return consumed;
	}
	
	private void selectButtonClicked()
	{
		// In save mode the typed name wins over any list selection. In open mode m_currentFile is
		// only set by tapping a file in the list.
		if (m_saveFile)
		{
			// Get file name from edit field
			m_currentFile = m_selectedFileEditText.getText().toString();
		}
		
		// Has user actually selected a file?
		if (m_currentFile.length() > 0)
		{
			// Does the file exist already?
			String fileName = m_currentFolder + "/" + m_currentFile;
			// The existence check decides between asking to overwrite (save), refusing (open) or
			// finishing at once.
			File testFile = new File(fileName);
			if (m_saveFile)
			{
				// Saving over an existing file needs a Yes from the user. No leaves the browser
				// open so another name can be chosen.
				if (testFile.exists())
				{					
					// User asked to save file and it exists - ask user if they want to overwrite.
					// Create dialog to prompt user whether they really want to overwrite the file or not.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int which)
					    {
					        switch (which)
					        {
					        case DialogInterface.BUTTON_POSITIVE:
					            //yes button clicked
					            finishWithCurrentSelectedFolderAndFile();
					            break;
	
					        case DialogInterface.BUTTON_NEGATIVE:
					            //no button clicked
					            break;
					        }
					    }
					};
					
					String messageString = getResources().getString(R.string.filebrowser_fileExists);
					String yesString = getResources().getString(R.string.filebrowser_yes);
					String noString = getResources().getString(R.string.filebrowser_no);
					// The dialog is shown only when all three strings resolved; otherwise the
					// press does nothing.
					if ((messageString != null) &&
						(yesString != null) &&
						(noString != null))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(messageString).setPositiveButton(yesString, dialogClickListener)
								.setNegativeButton(noString, dialogClickListener).show();
					}
				}
				else	// No existing file with that name so just return
				{
					finishWithCurrentSelectedFolderAndFile();
				}
			}
			// m_saveFile does not change inside this method, so this branch and the one above
			// never both run.
			if (!m_saveFile)
			{
				// Opening requires the file to exist. OK only closes the dialog and the browser
				// stays open.
				if (!testFile.exists())
				{
					// User asked to open file and it doesn't exist. Tell them this
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int which)
					    {
	
					    }
					};
					
					String messageString = getResources().getString(R.string.filebrowser_noFileExists);
					String okString = getResources().getString(R.string.filebrowser_ok);
					if ((messageString != null) &&
						(okString != null))
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage(messageString).setPositiveButton(okString, dialogClickListener).show();
					}
				}
				else	// File exists so just return
				{
					finishWithCurrentSelectedFolderAndFile();
				}	
			}
		}
		else
		{
			// Create dialog to tell user that they must select a file
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int which)
			    {
			        switch (which)
			        {
			        case DialogInterface.BUTTON_POSITIVE:
			        	finish();
			            break;
			        }
			    }
			};
			
			// With no name typed or chosen, a message is shown and the browser stays open.
			String messageString = getResources().getString(R.string.filebrowser_no_file_selected);
			String okString = getResources().getString(R.string.filebrowser_ok);
			if ((messageString != null) &&
				(okString != null))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(messageString).setPositiveButton(okString, null).show();
			}
		}	
	}
	
	private void finishWithCurrentSelectedFolderAndFile()
	{
		// Return selected folder to original caller of intent
		Intent resultIntent = new Intent();

		// The SELECTED_FILE result holds the full path, folder plus "/" plus name, not just the
		// name.
		resultIntent.putExtra(FileBrowserActivity.SELECTED_FILE, m_currentFolder + "/" + m_currentFile);
		setResult(RESULT_OK, resultIntent);	
		finish();			
	}
	
	private void cancelButtonClicked()
	{
		// Finish activity
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Tapping a regular file only selects it. Any other entry is navigated into, and the selected
	 * name is cleared.
	 */
	private void listItemSelected(String text, int position)
	{
		String folder = m_currentFolder;
		boolean fileSelected = false;
		
		// Selected entry is parent folder
		if (text.compareTo(PARENT_FOLDER_TEXT) == 0)
		{
			// This uses the same parent rule as the Back key: "/mnt" gives "/". At "/" itself no
			// ".." entry is listed.
			int sepPos = folder.lastIndexOf("/");
			if (sepPos > 0)
			{
				folder = folder.substring(0, sepPos);
			}
			else
			{
				folder = folder.substring(0, 1);
			}
		}
		// Otherwise selected entry is a file or folder, or something random.
		else
		{
			// Update folder to item as a folder.
			// But first work out whether folder is root folder or not
			if (folder.compareTo("/") == 0)
			{
				// At the root the folder already ends in "/", so the name is appended directly to
				// avoid "//name".
				folder = folder + text;
			}
			else
			{
				folder = folder + "/" + text;
			}
			
			// Check to see if selected item is a file and not a folder
			File f = new File(folder);
			// Anything that is not a regular file, including a folder or a path that no longer
			// exists, is treated as a folder to enter.
			if (f.isFile())
			{
				fileSelected = true;
			}
		}
		if (fileSelected)
		{
			if (m_saveFile)
			{
				m_selectedFileEditText.setText(text);
			}
			else
			{
				m_selectedFileTextView.setText(text);
			}
		
			m_currentFile = text;
		}
		else
		{
			if (m_saveFile)
			{
				m_selectedFileEditText.setText("");
			}
			else
			{
				m_selectedFileTextView.setText("");
			}
		
			m_currentFile = "";
			
			// Change to new folder and update list
			updateCurrentFolder(folder);
		}

	}
	
	/**
	 * Rebuilds the list for m_currentFolder: ".." first unless at "/", then folders, then files.
	 */
	private void populateListView()
	{
		if (m_adapter == null || m_currentFolder == null)
		{
			return;
		}
		m_adapter.clear();
		// A fresh adapter is built and set on the list each time rather than refilled in place.
		m_adapter = new BitmapArrayAdapter(this);
		Bitmap folderBM = BitmapFactory.decodeResource(this.getResources(), R.drawable.folder_icon);
		Bitmap fileBM = BitmapFactory.decodeResource(this.getResources(), R.drawable.file_icon);
		
		// Add ".." entry immediately except if at root folder (represented as "/")
		if (m_currentFolder.compareTo("/") != 0)
		{
			// Added before the sorted entries so it always stays at the top.
			m_adapter.AddItemToList(folderBM, PARENT_FOLDER_TEXT);
		}
		
		// Sort list in following order: folders first then files. Sort both folders and files alphanumerically 
		File currentFolder = new File(m_currentFolder);
		File[] files = currentFolder.listFiles();
		// listFiles returns null when the folder cannot be listed. The list then shows only "..".
		if ((files != null) && (files.length > 0))
		{
			// Do proper sort here using Comparator
			Arrays.sort(files, new Comparator<File>()
	        {
	            // Directories sort before everything else, which is listed as files. Within each group
	            // names compare ignoring case, so "b.txt" follows "A.txt".
	            public int compare(File f1, File f2)
	            {
	            	// Folders first then files
	            	if (f1.isDirectory() && !f2.isDirectory())
	            	{
	            		return -1;
	            	}
	            	if (f2.isDirectory() && !f1.isDirectory())
	            	{
	            		return 1;
	            	}
	            	
	            	// Same type of entry so sort alphanumerically
	                return (f1.getName().compareToIgnoreCase(f2.getName()));
	            } 
	        });
		}
		
		if (files != null)
		{
			for (int i = 0; i < files.length; ++i)
			{
				File file = files[i];
				if (file.isDirectory())
				{
					m_adapter.AddItemToList(folderBM, file.getName());
				}
				else // File
				{
					m_adapter.AddItemToList(fileBM, file.getName());
				}
			}
		}
		m_listView.setAdapter(m_adapter);
	}
	
	/**
	 * All navigation goes through here: store the folder, show its path, relist it.
	 */
	private void updateCurrentFolder(String folder)
	{
		m_currentFolder = folder;
		if (m_currentFolderTextView != null)
		{
			m_currentFolderTextView.setText(m_currentFolder);
		}
		populateListView();
	}
	
	/**
	 * Method to check whether external storage is available for reading and writing.
	 * If not, this function will display a dialog warning notifying the user of this, and
	 * then finish the activity.
	 */
    private void checkExternalStorageAvailable()
    {
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state))
        {
        	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
    		{
    		    public void onClick(DialogInterface dialog, int which)
    		    {
    		        switch (which)
    		        {
    		        case DialogInterface.BUTTON_POSITIVE:
    		        	finish();
    		            break;
    		        }
    		    }
    		};
				
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage("Unable to launch, no external storage available.").setPositiveButton("OK", dialogClickListener).show();
        }
    }
    
    /**
     * Static function that should be called to launch the file browser activity from a calling activity
     * and wait for its result.
     * @param	caller	Activity that is launching the file browser.
     * @param	callerReference	Integer specified by calling activity to uniquely identify who called file browser.
     * @param	saveFile	Boolean flag specifying whether browser needs to select a file to load (false)
     * 						or to save (true). For a save, user can specify a new filename to save.
     */
    public static void launchFileBrowserActivityForResult(Activity caller, int callerReference, boolean saveFile)
    {
    	// callerReference becomes the request code handed back to the caller's onActivityResult.
    	Intent intent = new Intent(caller, FileBrowserActivity.class);
    	intent.putExtra(FileBrowserActivity.SAVE_FILE, saveFile);
    	caller.startActivityForResult(intent, callerReference);    
    }  
    
    /**
     * Static function that should be called to deal with result of file browser from within
     * onActivityResult(...) of a calling activity.
     * @param	resultIntent	Intent Android OS returned to calling activity. Extras will contain selected folder and filename.
     * @return	String containing selected file.
     */
    public static String getSelectedFileName(Intent resultIntent)
    {
    	// Null when the intent is null or carries no SELECTED_FILE extra, as with a cancelled
    	// browser. Otherwise it is the full path.
    	String name = null;
    	
    	if (resultIntent != null)
    	{
    		name = resultIntent.getStringExtra(FileBrowserActivity.SELECTED_FILE);
    	}
    	
    	return name;
    }
}
