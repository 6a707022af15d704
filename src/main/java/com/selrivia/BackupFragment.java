/*
 * Lets the user back up and restore a fixed set of app data files through Firebase Storage after a
 * Google sign-in. A button press shows a confirmation dialog, then requestSignIn asks the host
 * activity to sign in, keeps the chosen action code in pendingAction and exchanges the Google
 * account for a Firebase credential, after which onSignedIn starts either saveToServer or
 * restoreFromServer. Both build a queue in pendingFiles and work through it one file at a time,
 * each transfer callback starting the next, with userPrefix and storageRef shared by every step. A
 * progress dialog covers the run, and a completed restore restarts the main activity.
 */
package com.selrivia;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.chart.config.DialogUtil;
import app.settings.ChartSettings;
import app.settings.Constants;
import app.util.DataUtil;
import app.view.FileStore;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.valvatec.ActivityGuide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Vector;

import stockchart.framework.R;

public class BackupFragment extends Fragment
{

    /**
     * Creates the fragment with an arguments bundle carrying a fixed int under the key keyword.
     */
    public static BackupFragment newInstance()
    {
        BackupFragment f = new BackupFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putInt("keyword", 1234);
        f.setArguments(args);
        return f;
    }

    /**
     * Inflates the settings layout, keeps the ChartSettings helper from MainActivity so a restore
     * can reload favorites, shows the installed version name in the title and wires the policy,
     * save, restore and guide buttons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        settings = MainActivity.getInstance().getSdkHelper();
        TextView version = (TextView) v.findViewById(R.id.app_title);
        // Looking up the package info can throw; any error is swallowed and the title keeps the
        // text from the layout.
        try
        {
            PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            version.setText("Stockchart " + info.versionName);
        }
        catch (Throwable error)
        {
        }

        v.findViewById(R.id.policy).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hands the policy link to whatever app handles a view intent for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://policy.example/stockchartpp.html"));
                startActivity(browserIntent);
            }
        });

        // Save and restore both go through a confirmation dialog before any sign-in is started.
        v.findViewById(R.id.button_save_portfolio).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                confirmSave();
            }
        });

        v.findViewById(R.id.button_restore_portfolio).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                confirmRestore();
            }
        });

        v.findViewById(R.id.btnGuide).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ActivityGuide.start(requireActivity());
            }
        });

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Copies src to dst through FileChannel.transferTo, overwriting dst, and returns false when
     * either file cannot be opened or the transfer throws, true otherwise. Once both channels are
     * open, the finally block closes each one whichever way the transfer ends, logging close
     * errors without changing the result.
     */
    public boolean copyFile(File src, File dst)
    {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try
        {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            return false;
        }

        try
        {
            // One transferTo call from position 0 for the source's full size moves the whole file.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        catch (Throwable error)
        {
            error.printStackTrace();
            return false;
        }
        finally
        {
            if (inChannel != null)
            {
                try
                {
                    inChannel.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            if (outChannel != null)
            {
                try
                {
                    outChannel.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Asks MainActivity to run the Google sign-in. Only on success is action stored in
     * pendingAction, so onSignedIn later knows which transfer to start once Firebase accepts the
     * account; a failed sign-in shows the callback's error text as a toast and leaves
     * pendingAction unchanged.
     */
    void requestSignIn(int action)
    {
        MainActivity.getInstance().signIn(action, new MainActivity.SignInCallback()
        {
            @Override
            public void onSignInResult(GoogleSignInAccount result, String error)
            {
                if (result != null)
                {
                    pendingAction = action;
                    authenticateWithGoogle(result);
                }
                else
                {
                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void confirmRestore()
    {
        DialogUtil.showMessageDialog(getActivity(), "Confirmation", "This will overwrite current data?", "Restore", "Cancel", new DialogUtil.ActionCallback()
        {
            @Override
            public void select(int index)
            {
                // Only index 1 starts the sign-in, with the restore code 1213; any other choice
                // does nothing.
                if (index == 1)
                {
                    requestSignIn(1213);
                }
            }
        });
    }

    void confirmSave()
    {
        DialogUtil.showMessageDialog(getActivity(), "Confirmation", "Save data to Google Account?", "Save", "Cancel", new DialogUtil.ActionCallback()
        {
            @Override
            public void select(int index)
            {
                // Only index 1 starts the sign-in, with the save code 1212; any other choice does
                // nothing.
                if (index == 1)
                {
                    requestSignIn(1212);
                }
            }
        });
    }

    /**
     * Turns the Google account's ID token into a Firebase credential and signs in with it. The
     * listener is bound to the activity; on success the current Firebase user goes to onSignedIn,
     * on failure the exception message is shown as a toast.
     */
    void authenticateWithGoogle(GoogleSignInAccount acct)
    {
        Log.d("-", "firebaseAuthWithGoogle:" + acct.getId());
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>()
        {
            @Override
            public void onComplete(Task<AuthResult> task)
            {
                if (task.isSuccessful())
                {
                    Log.d("firebase", "signInWithCredential:success");
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    onSignedIn(user);
                }
                else
                {
                    Log.w("firebase", "signInWithCredential:failure", task.getException());
                    Toast.makeText(getContext(), "Error: " + task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    // 1212 = save to server, 1213 = restore from server
    void onSignedIn(FirebaseUser user)
    {
        // Any other pendingAction value, including the initial 0, starts nothing. The user
        // argument is not read here; both transfers take the current user from FirebaseAuth
        // themselves.
        if (pendingAction == 1212)
        {
            saveToServer();
        }
        else if (pendingAction == 1213)
        {
            restoreFromServer();
        }
    }

    /**
     * Builds the storage object name as prefix, underscore and file name, so for an email x@y the
     * file favorite.dat is stored as x_y_favorite.dat. The prefix is set by saveToServer or
     * restoreFromServer before any call; the fallback only applies if neither has run.
     */
    String getRemotePath(String name)
    {
        if (userPrefix == null)
        {
            userPrefix = "email";
        }
        return userPrefix + "_" + name;
    }

    void restoreFromServer()
    {
        // The email with every @ replaced by _ becomes the per-account prefix; an account without
        // an email falls back to two underscores, so all such accounts share one set of remote
        // names.
        userPrefix = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        if (userPrefix == null)
        {
            userPrefix = "__";
        }
        else
        {
            userPrefix = userPrefix.replace('@', '_');
        }
        storageRef = FirebaseStorage.getInstance().getReference();
        showProgress();
        // Restore asks for all five names whether or not they exist locally, unlike save, which
        // queues only files present on the device.
        String[] files = {"favorite.dat", "filterset.dat", "options.dat", "options0.dat", "options2.dat"};
        pendingFiles = new Vector<String>();
        for (int i = 0; i < files.length; i++)
        {
            pendingFiles.add(files[i]);
        }
        // Starts the chain; each successful download, and each failure that is a StorageException,
        // calls restoreNextFile again.
        restoreNextFile();
    }

    /**
     * Takes the last queued name, so files are handled in reverse list order, downloads it into a
     * temporary file and, on success, replaces the local copy in Constants.dataDir before
     * recursing. With the queue empty it dismisses the progress dialog, schedules a new
     * MainActivity 300 ms later and finishes the current one.
     */
    void restoreNextFile()
    {
        if (pendingFiles.size() == 0)
        {
            Toast.makeText(getContext(), "Restarting...", Toast.LENGTH_SHORT).show();
            dismissProgress();
            final android.app.Activity activity = getActivity();
            // The activity is captured before finish is called, because the fragment may no longer
            // be attached when the delayed runnable runs.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    Intent intent = new Intent(activity, MainActivity.class);
                    activity.startActivity(intent);
                }
            }, 300);
            MainActivity.getInstance().finish();
            return;
        }
        final String name = pendingFiles.lastElement();
        // Vector.remove drops the first equal element; the names are distinct, so this is the
        // element just read.
        pendingFiles.remove(name);
        try
        {
            // The download goes into a temporary file named after the data file, so a failed
            // download never touches the live file in the data directory.
            final File tempFile = File.createTempFile(name, "dat");
            StorageReference ref = storageRef.child(getRemotePath(name));
            ref.getFile(tempFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>()
            {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot)
                {
                    try
                    {
                        // The existing file is removed before the temporary copy is written at the
                        // same path, then the temporary file is deleted.
                        FileStore.delete(Constants.dataDir, name);
                        File dstFile = new File(Constants.dataDir + "/" + name);
                        copyFile(tempFile, dstFile);
                        tempFile.delete();
                        // Only the favorites file is reloaded into ChartSettings here.
                        if (name.equalsIgnoreCase("favorite.dat"))
                        {
                            settings.loadFavorites();
                        }
                        restoreNextFile();
                    }
                    catch (Throwable error)
                    {
                        error.printStackTrace();
                    }
                }
            }).addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(Exception e)
                {
                    tempFile.delete();
                    // a file missing on the server is skipped
                    if (e instanceof StorageException)
                    {
                        restoreNextFile();
                    }
                    else
                    {
                        dismissProgress();
                        Toast.makeText(getContext(), "Cannot restore data from server, please try later!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        catch (Throwable error)
        {
            // Reached when the temporary file cannot be created or the download request cannot be
            // set up.
            dismissProgress();
            Toast.makeText(getContext(), "Cannot restore data from server, please try later!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets up the prefix and storage reference the same way as restoreFromServer, but queues only
     * the five names that exist in Constants.dataDir, so a file missing locally is not uploaded
     * and its remote copy is left as it was.
     */
    void saveToServer()
    {
        userPrefix = FirebaseAuth.getInstance().getCurrentUser().getEmail();
        if (userPrefix == null)
        {
            userPrefix = "__";
        }
        else
        {
            userPrefix = userPrefix.replace('@', '_');
        }
        storageRef = FirebaseStorage.getInstance().getReference();
        showProgress();
        String[] files = {"favorite.dat", "filterset.dat", "options.dat", "options0.dat", "options2.dat"};
        pendingFiles = new Vector<String>();
        for (int i = 0; i < files.length; i++)
        {
            String item = files[i];
            if (FileStore.exists(Constants.dataDir, item))
            {
                pendingFiles.add(item);
            }
        }
        uploadNextFile();
    }

    /**
     * Uploads the last queued file under its per-account path and calls itself from the success
     * listener, so uploads run one after another in reverse list order. With nothing queued,
     * including when no local file existed at all, it reports success and dismisses the progress
     * dialog.
     */
    void uploadNextFile()
    {
        if (pendingFiles.size() == 0)
        {
            Toast.makeText(getContext(), "Data saved to server.", Toast.LENGTH_SHORT).show();
            dismissProgress();
            return;
        }
        String file = pendingFiles.lastElement();
        pendingFiles.remove(file);
        Uri uri = Uri.fromFile(new File(Constants.dataDir + "/" + file));
        StorageReference ref = storageRef.child(getRemotePath(file));
        ref.putFile(uri).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>()
        {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot)
            {
                uploadNextFile();
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                DataUtil.logTrace("uploaded fail");
                Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                // Clearing the queue stops the chain; files uploaded earlier in this run stay on
                // the server, so the remote copy can mix new and older files.
                pendingFiles.removeAllElements();
                dismissProgress();
            }
        });
    }

    /**
     * Shows a wait dialog without buttons on the UI thread, unless the progressDialog field
     * already holds one.
     */
    void showProgress()
    {
        if (progressDialog != null)
        {
            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressDialog = DialogUtil.showMessageDialog(getActivity(), null, "Please wait...", null, null, null);
            }
        });
    }

    /**
     * Dismisses the dialog and clears the field on the UI thread; with no dialog held it does
     * nothing.
     */
    void dismissProgress()
    {
        if (progressDialog != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            });
        }
    }

    /**
     * Wait dialog currently shown, or null; written only by showProgress and dismissProgress.
     */
    AlertDialog progressDialog;

    /**
     * Root of Firebase Storage, set at the start of each save or restore and used for every child
     * path.
     */
    StorageReference storageRef;

    FirebaseAuth firebaseAuth;

    /**
     * ChartSettings helper taken in onCreateView; used to reload favorites after a restore.
     */
    ChartSettings settings;

    /**
     * Per-account name prefix derived from the signed-in email and used by getRemotePath.
     */
    String userPrefix;

    /**
     * Queue of data file names still to transfer, consumed from its end.
     */
    Vector<String> pendingFiles;

    /**
     * Action code set after a successful Google sign-in; 0 until then.
     */
    int pendingAction = 0;
}
