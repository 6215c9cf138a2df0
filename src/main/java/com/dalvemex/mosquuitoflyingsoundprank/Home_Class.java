/*
 * Shows a two-column grid of mosquito sounds whose images, sounds and animation frames are
 * unpacked from a password-protected zip asset into app-private storage. Tapping a tile swaps in
 * its pressed image, plays its sound and runs a looping frame animation in an overlay until the
 * sound ends, the close button is hit or the phone state changes. onCreate either reads the
 * MosquitoData subfolders at once or runs DataLoadTask, which extracts the zip off the UI thread
 * and then loads the lists and rebuilds the adapter. The four lists (Unpress, Press, Sound, Anim)
 * are each sorted by name, so one index names one entry across all of them. The shared fields
 * mediaPlayer, selectedPosition and pendingPosition tie the row click handlers, the close button,
 * the phone receiver and onRequestPermissionsResult together; on Android M and later, save, share
 * and play go through ensurePermissions first.
 */
package com.dalvemex.mosquuitoflyingsoundprank;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.pe.burt.android.lib.faimageview.FAImageView;
import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * The activity itself handles clicks for the option button, the overlay and the overlay's close
 * button; a click on the overlay background matches neither branch of onClick, so it is consumed
 * with no effect.
 */
public class Home_Class extends AppCompatActivity implements View.OnClickListener {
    /**
     * Built fresh in showRateDialog on each showing; its two buttons are looked up there as well.
     */
    Dialog rateDialog;
    ImageView rateNowButton;
    ImageView laterButton;

    private AdView adView;
    InterstitialAd interstitialAd;


    RelativeLayout animLayout;
    FAImageView animationView;

    ImageView animCloseButton;
    ImageView menuRateIcon;



    ImageView optionButton;
    PopupWindow optionPopup;

    /**
     * Row whose sound is playing, or -1 when none; onBindViewHolder shows the pressed image only
     * for this row, and every stop path resets it to -1 except a second tap on the same row.
     */
    int selectedPosition=-1;
    /**
     * Row whose save, share or play was last asked for on M and later; onRequestPermissionsResult
     * uses it to finish a deferred save or share once the permission arrives.
     */
    int pendingPosition=-1;

    public Dialog menuDialog;
    RecyclerView mosquitoRecycler;


    /**
     * Raw listFiles results kept by the loaders; only the sorted path lists below are read
     * elsewhere.
     */
    File[] unpressFiles;
    File[] pressFiles;
    File[] soundFiles;
    File[] animFiles;

    /**
     * Parallel lists indexed by row. The loaders assign new list objects rather than filling
     * these, so an adapter built before a load keeps the old lists; that is why DataLoadTask
     * builds a new adapter after loading.
     */
    ArrayList<String> unpressPaths = new ArrayList<>();
    ArrayList<String> pressPaths = new ArrayList<>();
    ArrayList<String> soundPaths = new ArrayList<>();

    /**
     * Cleared and refilled in place by loadAnimNames, so the same object survives reloads;
     * animFramePaths holds the frames of the row being played.
     */
    ArrayList<String> animNames = new ArrayList<>();
    ArrayList<String> animFramePaths = new ArrayList<>();

    /**
     * At most one player exists; every stop path calls stop, release and then sets this to null,
     * and the play path releases any earlier player before creating the next.
     */
    MediaPlayer mediaPlayer;


    MosquitoAdapter adapter;

    /**
     * Request codes 1 to 3 tell the three permission requests apart in onRequestPermissionsResult;
     * 5001 marks the share chooser, whose return triggers deleting the share folder.
     */
    private static final int SHARE_PERMISSION_REQUEST_CODE = 1;
    private static final int SAVE_PERMISSION_REQUEST_CODE = 2;
    private static final int PLAY_PERMISSION_REQUEST_CODE = 3;

    private static final int SHARE_CHOOSER_REQUEST_CODE = 5001;


    /**
     * Registered in onResume and unregistered and nulled in onPause, so it only reacts while the
     * activity is in the foreground.
     */
    private PhoneStateReceiver phoneStateReceiver;
    /**
     * Limits the rating dialog to one showing per activity instance, on top of the stored flags
     * checked in onBackPressed.
     */
    boolean rateDialogShown=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_class);



        // One interstitial is loaded at start and loaded again each time it is closed, so one is
        // ready for the next isLoaded check after playback.
        MobileAds.initialize(this, getString(R.string.app_id));
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.full_id));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });


        // Initialize Ad Banner
        adView = findViewById(R.id.adView);
        // The banner gets its own plain request, separate from the interstitial.
        AdRequest adRequest = new AdRequest.Builder().build();


        adView.loadAd(adRequest);


        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


        // Built before any static PrefsHelper call in this activity; the instance itself is not
        // kept.
        new PrefsHelper(this);


        optionButton = findViewById(R.id.optionBtn);
        animLayout =findViewById(R.id.animlayout);

        animationView= findViewById(R.id.animationView);
        // Frames advance every 250 units of the view's interval and loop until stopAnimation is
        // called by the close, completion or phone-state paths.
        animationView.setInterval(250);
        animationView.setLoop(true);



        animCloseButton = findViewById(R.id.animCloseBtn);

        optionButton.setOnClickListener(this);
        animLayout.setOnClickListener( this);
        animCloseButton.setOnClickListener(this);




        mosquitoRecycler = findViewById(R.id.mosquitoRecyclerView);
        // Two tiles per grid row.
        mosquitoRecycler.setLayoutManager(new GridLayoutManager(this,2));

        // Existence of this folder is the only test for whether extraction already happened.
        // Extraction targets the files directory root, so the zip itself must contain the
        // MosquitoData folder for the loaders to find anything.
        File directory = new File(getFilesDir(), "/MosquitoData");
        if(!directory.exists())
        {
            // The task runs asynchronously, so the adapter created just below sees still-empty
            // lists and the grid stays empty until onPostExecute sets a new adapter.
            new DataLoadTask("MosquitoData.zip", "ZIP_PASSWORD_PLACEHOLDER", "MosquitoData.zip").execute();
        }
        else{
            // Each loader reads one subfolder; all four must hold the same count of entries in
            // matching name order for a row index to match across them.
            loadUnpressPaths("Unpress");
            loadPressPaths("Press");
            loadSoundPaths("Sound");
            loadAnimNames("Anim");
        }


        // Keeps references to the list objects as they are right now; a later reload must build a
        // new adapter to be seen.
        adapter = new MosquitoAdapter(unpressPaths,pressPaths,soundPaths);

        mosquitoRecycler.setHasFixedSize(true);
        mosquitoRecycler.setAdapter(adapter);


    }

    /**
     * Opens the finish screen on top of this activity without finishing it; onBackPressed is its
     * only caller.
     */
    public void openFinishScreen(){
        startActivity(new Intent(this, Finish_Class.class));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // The option button opens a new popup each time, anchored just below the tapped view, with
        // share, rate and terms entries.
        if (id == R.id.optionBtn) {
            // Initialize the popup window
            this.optionPopup = new PopupWindow(this);
            // A background is set so the popup can react to setOutsideTouchable below.
            this.optionPopup.setBackgroundDrawable(new BitmapDrawable());
            View layout = getLayoutInflater()
                    .inflate(R.layout.optionlayout, null);
            optionPopup.setContentView(layout);

            // find the share, rate and terms objects in the layout
            LinearLayout shareLayout = layout.findViewById(R.id.ShareLayout);
            LinearLayout rateLayout = layout
                    .findViewById(R.id.RateLayout);
            LinearLayout  termsLayout = layout.findViewById(R.id.termsLayout);


            shareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares plain text with the app name and this package's store page, so it
                    // works without any storage permission.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            "Try this awesome application "+
                                    getResources().getString(R.string.app_name) +
                                    " .click the link to download now http://play.google.com/store/apps/details?id="
                                    + getPackageName());
                    Home_Class.this.startActivity(Intent.createChooser(
                            shareIntent, "Share using"));
                    optionPopup.dismiss();
                }
            });

            rateLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    optionPopup.dismiss();
                    // The rate entry opens the menu dialog, whose icon leads to the store page.
                    showMenuDialog();

                }
            });

            termsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    optionPopup.dismiss();
                    // Terms & Conditions Activity calling
                    Intent in = new Intent(Home_Class.this, Policy_Class.class);
                    startActivity(in);

                }
            });

            // set the popup properties
            optionPopup.setFocusable(true);
            // Wrap-content sizing lets the popup take the size of the inflated option layout.
            optionPopup.setWindowLayoutMode( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            optionPopup.setOutsideTouchable(true);

            // display the popup below the option button
            optionPopup.showAsDropDown(view, 0, 1);
        }else if (id == R.id.animCloseBtn) {
            // Same teardown as the completion listener: release the player, clear the selection,
            // stop and hide the overlay.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            selectedPosition=-1;
            animationView.stopAnimation();
            animLayout.setVisibility(View.GONE);
            // Rebinding every row lets the row that was selected fall back to its unpressed image
            // in onBindViewHolder.
            adapter.notifyDataSetChanged();// update recycler view
            //show Full Screen Ad
            if (interstitialAd.isLoaded())
                interstitialAd.show();
        }
    }

    public void createAppDir() {
        // Folder named after the app at the external storage root; saved sounds are copied here.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));
        boolean success = file.mkdirs();
        if (!success) {
            file.mkdirs();
        }
    }

    public void createShareDir() {
        // Temporary folder for shared sounds; onActivityResult deletes it with everything in it
        // when the share chooser returns.
        File file = new File(Environment.getExternalStorageDirectory() + "/sharedir");
        boolean success = file.mkdirs();
        if (!success) {
            file.mkdirs();
        }
    }

    /**
     * Binds rows from three parallel path lists plus the activity's animNames. The count comes
     * from unpressPaths, so the press, sound and anim lists need at least as many entries or
     * get(position) throws when a row is drawn or tapped.
     */
    class MosquitoAdapter extends RecyclerView.Adapter<MosquitoAdapter.MosquitoViewHolder> {

        ArrayList<String> unpressPaths;
        ArrayList<String> pressPaths;
        ArrayList<String> soundPaths;

        public MosquitoAdapter(ArrayList<String> unpressPaths, ArrayList<String> pressPaths, ArrayList<String> soundPaths) {
            this.unpressPaths = unpressPaths;
            this.pressPaths = pressPaths;
            this.soundPaths = soundPaths;
        }

        @Override
        public int getItemCount() {
            // With no extracted data this is 0 and the grid is empty.
            return unpressPaths.size();
        }

        @Override
        public MosquitoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // Inflated with the parent for layout params but not attached; RecyclerView attaches
            // it.
            View view = layoutInflater.inflate(R.layout.mosquitoadapteritem,parent,false);
            return new MosquitoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MosquitoViewHolder holder, final int position) {
            // Set again at the end of this method, where the selection decides between the two
            // images.
            Glide.with(Home_Class.this).load(unpressPaths.get(position)).into(holder.thumbnail);


                // The listeners capture position at bind time; every state change calls
                // notifyDataSetChanged, so rows rebind and get listeners with current positions.
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // A second tap on the row that is playing stops and releases the player
                        // and restores its unpressed image.
                        if (position == selectedPosition && (mediaPlayer != null && mediaPlayer.isPlaying())) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            Glide.with(Home_Class.this).load(unpressPaths.get(position)).into(holder.thumbnail);
                        } else {
                            // Runtime permissions exist only from M; older versions grant them at
                            // install, so the else branch plays at once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                pendingPosition = position;
                                // This returns false while a permission request is pending, so
                                // nothing plays on this tap. The playback result only handles a
                                // refusal, so the user must tap again after granting.
                                if (ensurePermissions(PLAY_PERMISSION_REQUEST_CODE)) {
                                    // Example: tapping row 2 sets selectedPosition to 2, shows the
                                    // third sorted Press image, loads frames from
                                    // Anim/animNames.get(2) and plays the third sorted Sound file.
                                    selectedPosition = position;
                                    Glide.with(Home_Class.this).load(pressPaths.get(position)).into(holder.thumbnail);
                                    loadAnimFrames(animNames.get(position));
                                    animLayout.setVisibility(View.VISIBLE);
                                    animationView.startAnimation();

                                    // A player left from another row is released first, so only
                                    // one sound plays at a time.
                                    if (mediaPlayer != null) {
                                        mediaPlayer.stop();
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                    if(mediaPlayer==null){
                                        mediaPlayer = MediaPlayer.create(Home_Class.this, Uri.parse(soundPaths.get(position)));
                                        mediaPlayer.start();
                                    }
                                    // When the sound ends, the row and overlay go back to idle and
                                    // an interstitial is shown if one is loaded.
                                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            Glide.with(Home_Class.this).load(unpressPaths.get(position)).into(holder.thumbnail);
                                            selectedPosition = -1;

                                            animationView.stopAnimation();
                                            animLayout.setVisibility(View.GONE);
                                            notifyDataSetChanged();// update recycler view

                                            //show Full Screen Ad
                                            if (interstitialAd.isLoaded())
                                                interstitialAd.show();

                                        }
                                    });
                                    // Rebinds every row so the previously pressed row goes back to
                                    // unpressed while this row keeps its pressed image.
                                    notifyDataSetChanged();// update recycler view
                                }
                            } else {
                                // Same play steps as the M branch, but this completion listener
                                // does not show an interstitial.
                                selectedPosition = position;
                                Glide.with(Home_Class.this).load(pressPaths.get(position)).into(holder.thumbnail);
                                loadAnimFrames(animNames.get(position));
                                animLayout.setVisibility(View.VISIBLE);
                                animationView.startAnimation();

                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }

                                if(mediaPlayer==null){
                                    mediaPlayer = MediaPlayer.create(Home_Class.this, Uri.parse(soundPaths.get(position)));
                                    mediaPlayer.start();
                                }

                                // On completion the row image, selection and overlay are reset as
                                // in the M branch.
                                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        Glide.with(Home_Class.this).load(unpressPaths.get(position)).into(holder.thumbnail);
                                        selectedPosition = -1;
                                        animationView.stopAnimation();
                                        animLayout.setVisibility(View.GONE);
                                        notifyDataSetChanged();// update recycler view

                                    }
                                });
                                notifyDataSetChanged();// update recycler view
                            }
                        }
                    }
                });

                // Copies the row's sound into the app-named folder, keeping its file name; for
                // example Sound/03.mp3 becomes <external storage>/<app_name>/03.mp3, replacing any
                // file of that name.
                holder.saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            pendingPosition = position;
                            // When this returns false the save waits for
                            // onRequestPermissionsResult, which repeats these steps for
                            // pendingPosition.
                            if(ensurePermissions(SAVE_PERMISSION_REQUEST_CODE)){
                                createAppDir();
                                File from = new File(soundPaths.get(position));
                                String fileName = from.getName();
                                File to = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name) + "/" + fileName);

                                try {
                                    copyFile(from, to);
                                    Toast.makeText(Home_Class.this, "Save", Toast.LENGTH_SHORT).show();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.i("_test", "Exception : " + e.getMessage());
                                }
                            }
                        } else {
                            createAppDir();
                            File from = new File(soundPaths.get(position));
                            String fileName = from.getName();
                            File to = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getResources().getString(R.string.app_name)+ "/" + fileName);
                            try {
                                copyFile(from, to);
                                Toast.makeText(Home_Class.this, "Save", Toast.LENGTH_SHORT).show();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

                // Copies the sound into the share folder, then sends it as an audio stream with a
                // download message; the chooser is started for a result so onActivityResult can
                // delete the folder afterwards.
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            pendingPosition = position;
                            // On refusal nothing is shared here; a grant is completed in
                            // onRequestPermissionsResult using pendingPosition.
                            if(ensurePermissions(SHARE_PERMISSION_REQUEST_CODE)) {

                                createShareDir();
                                File from = new File(soundPaths.get(position));
                                String fileName = from.getName();
                                File to = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sharedir/" + fileName);

                                try {
                                    copyFile(from, to);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Log.i("_test", "Exception : " + e.getMessage());
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("audio/*");
                                shareIntent.putExtra(
                                        Intent.EXTRA_TEXT,
                                        "Download this sound from " +
                                                getResources().getString(R.string.app_name) +
                                                ". click the link to download now http://play.google.com/store/apps/details?id="
                                                + getPackageName());
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(to));
                                Home_Class.this.startActivityForResult(Intent.createChooser(
                                        shareIntent, "Share Sound File"), SHARE_CHOOSER_REQUEST_CODE);
                            }
                        } else {

                            // Pre-M branch: same copy and share steps without the permission
                            // check.
                            createShareDir();
                            File from = new File(soundPaths.get(position));
                            String fileName = from.getName();
                            File to = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sharedir/" + fileName);

                            try {
                                copyFile(from, to);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.i("_test", "Exception : " + e.getMessage());
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("audio/*");
                            shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    "Download this sound from " +
                                            getResources().getString(R.string.app_name) +
                                            ". click the link to download now http://play.google.com/store/apps/details?id="
                                            + getPackageName());
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(to));
                            Home_Class.this.startActivityForResult(Intent.createChooser(
                                    shareIntent, "Share Sound File"), SHARE_CHOOSER_REQUEST_CODE);
                        }
                    }
                });

            // Final image for the row: pressed when it is the selected row, else unpressed.
            // Rebinds after notifyDataSetChanged pass through here, which is how selection changes
            // reach the screen.
            Glide.with(Home_Class.this).load((selectedPosition == position ? pressPaths : unpressPaths).get(position)).into(holder.thumbnail);
        }

        /**
         * Holds the tile image and its save and share buttons, looked up once per inflated item.
         */
        public class MosquitoViewHolder extends RecyclerView.ViewHolder{
            ImageView thumbnail;
            ImageView saveButton;
            ImageView shareButton;

            public MosquitoViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.mosquitodisplay);
                RelativeLayout mosquitoLayout = itemView.findViewById(R.id.mosquitolayout);
                shareButton = itemView.findViewById(R.id.shareBtn);
                saveButton = itemView.findViewById(R.id.saveBtn);
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns 0 or less (-1 at end of stream); dst is
     * created or overwritten. The nested finally blocks close the output and then the input even
     * if a read or write throws.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

    }

    /**
     * Lists every entry of the subfolder and sorts the absolute paths with String.compareTo. All
     * paths share one parent, so order follows file names lexicographically: "10.png" sorts before
     * "2.png". If the folder is missing the field keeps its previous list.
     */
    public void loadUnpressPaths(String name)
    {
        File filesDir=new File(getFilesDir()+"/MosquitoData/"+name);
        if(filesDir.isDirectory())
        {
            unpressFiles=filesDir.listFiles();
            unpressPaths = new ArrayList<>();
            // listFiles order is not defined by the platform, so the sort below is what aligns
            // this list with the press and sound lists.
            for (int i=0;i<unpressFiles.length;i++)
            {
                unpressPaths.add(unpressFiles[i].getAbsolutePath());
            }
            Collections.sort(unpressPaths,new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        }
    }


    /**
     * Same listing and sort as loadUnpressPaths; its order must match that list row for row.
     */
    public void loadPressPaths(String name)
    {
        File filesDir=new File(getFilesDir()+"/MosquitoData/"+name);
        if(filesDir.isDirectory())
        {
            pressFiles=filesDir.listFiles();
            pressPaths = new ArrayList<>();
            for (int i=0;i<pressFiles.length;i++)
            {
                pressPaths.add(pressFiles[i].getAbsolutePath());
            }
            Collections.sort(pressPaths,new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        }
    }

    /**
     * Same listing and sort as loadUnpressPaths; the sound at index i plays for tile i.
     */
    public void loadSoundPaths(String name)
    {
        File filesDir=new File(getFilesDir()+"/MosquitoData/"+name);
        if(filesDir.isDirectory())
        {
            soundFiles=filesDir.listFiles();
            soundPaths = new ArrayList<>();
            for (int i=0;i<soundFiles.length;i++)
            {
                soundPaths.add(soundFiles[i].getAbsolutePath());
            }
            Collections.sort(soundPaths,new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        }
    }

    /**
     * Copies the asset to a real file first because ZipFile works on a file, sets the password
     * only when the archive reports encryption, and extracts everything into the files directory
     * root. Returns true only after extractAll succeeds; a zip or IO error is logged and gives
     * false. The copied zip stays in the files directory under outputName.
     */
    public boolean extractAssetZip(String zipName,String password, String outputName) {
        AssetManager assetManager = getAssets();

        try {
            // The asset stream is closed by saveStreamToFile once it has been copied.
            InputStream inputStream = assetManager.open(zipName);
            File temp=saveStreamToFile(inputStream,outputName);
            try {
                ZipFile zipFile = new ZipFile(temp);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password.toCharArray());
                }
                zipFile.extractAll(getFilesDir() + "/");
                return true;
            } catch (ZipException e) {
                Log.e("error",e.getMessage());

            }
        } catch (IOException e) {
            Log.e("error",e.getMessage());
           return false;
        }
        return false;
    }

    /**
     * Writes the stream to name in the files directory, replacing any older file, and closes both
     * streams after the copy. Returns the new file, or null after logging an IOException.
     */
    private File saveStreamToFile(InputStream inputStream, String name) {
        File copy = null;
        try {
            copy=new File(getFilesDir()+"/"+name);
            OutputStream outputStream = new FileOutputStream(copy);

            byte[] buffer = new byte[1024];
            int read;

            //attempt read of the first chunk from the supplied InputStream
            read = inputStream.read(buffer);
            //loop, writing each chunk to the supplied OutputStream, until no more data to read
            while(read > 0) {
                //write the chunk to the OutputStream
                outputStream.write(buffer, 0, read);

                //attempt read of the next chunk from the supplied InputStream
                read = inputStream.read(buffer);
            }

            //close the OutputStream
            outputStream.close();
            //close the InputStream
            inputStream.close();
            return copy;
        } catch (IOException e) {
            Log.e("error",e.getMessage());
            return null;
        }
    }

    /**
     * Deletes depth-first: files inside are removed, subfolders recursed into, and then the entry
     * itself is deleted, whose result is returned. listFiles returns null for a non-directory, in
     * which case this returns true at once; a path that does not exist skips to delete, which
     * returns false.
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        if(fileOrDirectory.exists()){
            File [] childs=fileOrDirectory.listFiles();
            if(childs==null)
                return true;
            for (int i=0; i<childs.length;i++) {
                if (childs[i].isDirectory())
                    deleteRecursively(childs[i]);
                else
                    childs[i].delete();
            }
        }
        return fileOrDirectory.delete();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The whole share folder is removed whenever the chooser returns, whatever the result
        // code.
        if (requestCode == SHARE_CHOOSER_REQUEST_CODE) {
            deleteRecursively(new File(Environment.getExternalStorageDirectory() + "/sharedir"));
        }
    }

    /**
     * Extraction steps split across threads: onPreExecute shows a non-cancelable progress dialog
     * on the UI thread, doInBackground extracts the zip off it, and onPostExecute loads the lists,
     * builds a new adapter and dismisses the dialog.
     */
    public class DataLoadTask extends AsyncTask<String,String,String> {
        String zipName;
        String password;
        String outputName;
        ProgressDialog progressDialog;

        DataLoadTask(String zipName, String password, String outputName) {
            this.zipName = zipName;
            this.password = password;
            this.outputName = outputName;
        }

        @Override
        protected String doInBackground(String... strings) {
            // The extraction result is not passed on; onPostExecute loads whatever folders exist.
            extractAssetZip(zipName, password, outputName);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // Runs on the UI thread after extraction; the loaders replace the list objects, so a
            // new adapter is needed for the grid to show them.
            loadUnpressPaths("Unpress");
            loadPressPaths("Press");
            loadSoundPaths("Sound");
            loadAnimNames("Anim");

            adapter = new MosquitoAdapter(unpressPaths, pressPaths, soundPaths);
            mosquitoRecycler.setHasFixedSize(true);
            mosquitoRecycler.setAdapter(adapter);

            // Created in onPreExecute, which always runs before this.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(Home_Class.this);
            progressDialog.setMessage("Load data...");
            // Non-cancelable, so the user cannot interact with the empty grid while data is
            // unpacked.
            progressDialog.setCancelable(false);
            progressDialog.show();

        }
    }

    /**
     * Loads the frames for one row from Anim/<animName>, sorted by path, decodes each into a
     * bitmap and hands them to the animation view. If the folder is missing, the list stays empty
     * and the view is left with no frames. Frames are decoded again each time a row is tapped.
     */
    final void loadAnimFrames(String animName)
    {
        File filesDir=new File(getFilesDir()+"/MosquitoData/Anim/"+animName);

        // Cleared first so a missing folder yields no frames instead of the previous row's frames.
        animFramePaths.clear();
        if(filesDir.isDirectory())
        {
            animFiles=filesDir.listFiles();
            animFramePaths = new ArrayList<>();

            for (int i=0;i<animFiles.length;i++)
            {
                animFramePaths.add(animFiles[i].getAbsolutePath());
            }
            Collections.sort(animFramePaths,new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    return lhs.compareTo(rhs);
                }
            });


        }


        // reset drops the previous row's frames before the new ones are added.
        animationView.reset();
        for (int i=0;i<animFramePaths.size();i++)
        {
            Bitmap srcBmp = BitmapFactory.decodeFile(animFramePaths.get(i));
            BitmapDrawable drawable = new BitmapDrawable(srcBmp);
            animationView.addImageFrame(drawable);
        }
    }

    /**
     * Only subfolder names are collected, one per row, and sorted so that index i matches row i.
     * If the folder is missing, the list is left empty.
     */
    private void loadAnimNames(String name)
    {
        File filesDir=new File(getFilesDir()+"/MosquitoData/"+name);

        animNames.clear();
        if(filesDir.isDirectory())
        {
            // listFiles gives no guaranteed order and may include plain files, hence the directory
            // check here and the sort below.
            for (final File animDir : filesDir.listFiles())
            {
                if (animDir.isDirectory())
                {
                    animNames.add(animDir.getName());
                }
            }
        }

        Collections.sort(animNames,new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });

    }


    @Override
    public void onBackPressed() {
        // Back is ignored while the overlay is visible, so playback can only be stopped by its
        // close button, completion or a phone state change; super is never called, so back never
        // closes this activity directly.
        if(animLayout.getVisibility()==View.GONE){
            // The rating dialog is offered only once per activity instance and never after the
            // stored finish flag is set.
            if (!rateDialogShown &&
                    !PrefsHelper.getRateFinish())
            {
                int randomDelay = PrefsHelper.randomDelay();
                boolean initRate = PrefsHelper.getInitRate();
                // Example: on the first back press initRate is false, so the dialog shows whatever
                // the delay; later it shows only when randomDelay falls in 15 to 30, e.g. 20 shows
                // it and 10 goes on to the finish screen.
                if ((randomDelay >= 15 && randomDelay <= 30) || !initRate)
                {
                    // Set before showing, so the first-time condition holds only once.
                    PrefsHelper.setInitRate(true);
                    showRateDialog();
                    return;
                }
            }

            openFinishScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so each resume registers a fresh receiver.
        registerPhoneReceiver();
    }


    private void registerPhoneReceiver() {
        phoneStateReceiver=new PhoneStateReceiver();
        IntentFilter filter = new IntentFilter();
        // Only phone state changes are listened for; receiving them needs READ_PHONE_STATE, which
        // is why the play permission request includes it.
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneStateReceiver, filter);
    }


    /**
     * Any phone state change (ringing, call, hang-up) stops playback and hides the overlay like
     * the close button, but shows no interstitial.
     */
    private class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                selectedPosition=-1;
                animationView.stopAnimation();
                animLayout.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The null check keeps a second pause from unregistering a receiver twice.
        if (phoneStateReceiver != null)
        {
            unregisterReceiver(phoneStateReceiver);
            phoneStateReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases a player still active when the activity is destroyed, so no sound outlives the
        // screen.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }



    /**
     * Non-cancelable dialog: only the two buttons close it. Rate now sets the finish flag and
     * opens this package's store page; later counts up and sets the finish flag on the third
     * later.
     */
    private void showRateDialog() {
        rateDialog = new Dialog(this);
        rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        rateDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        rateDialog.setCancelable(false);
        rateDialog.setContentView(R.layout.auto_layout);

        rateNowButton= rateDialog.findViewById(R.id.aRateNowBtn);
        laterButton= rateDialog.findViewById(R.id.aLaterBtn);


        // Set before the dialog shows, so further back presses in this instance go straight to the
        // finish screen.
        rateDialogShown=true;
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog.dismiss();
                int laterCount = PrefsHelper.getLater()+1;
                PrefsHelper.setLater(laterCount);
                // Example: stored count 2 becomes 3 on this click, so the dialog will not be
                // offered again.
                if (laterCount == 3)
                {
                    PrefsHelper.setRateFinish(true);
                }
            }
        });

        rateNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateDialog.dismiss();
                PrefsHelper.setRateFinish(true);
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                startActivity(intent);
            }
        });
        WindowManager.LayoutParams layoutParams = rateDialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.8f;
        rateDialog.getWindow().setAttributes(layoutParams);
        rateDialog.show();
    }
    /**
     * Cancelable dialog opened from the option popup's rate entry; its icon opens this package's
     * store page.
     */
    private void showMenuDialog() {
        menuDialog = new Dialog(this);
        menuDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        menuDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuDialog.setCancelable(true);
        menuDialog.setContentView(R.layout.manu_layout);

        menuRateIcon= menuDialog.findViewById(R.id.mRateNowicon);

        menuRateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuDialog.dismiss();
                // Start intent to open play store url
                Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                        + getPackageName()));
                startActivity(in);

            }
        });
        WindowManager.LayoutParams layoutParams = menuDialog.getWindow().getAttributes();
        layoutParams.dimAmount = 0.8f;
        menuDialog.getWindow().setAttributes(layoutParams);
        menuDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array (an interrupted request) is ignored. Only grantResults[0] is
        // checked; for a play request asking for both permissions, index 0 is the storage result.
        if (grantResults != null && grantResults.length > 0)
        {
            switch (requestCode)
            {
                case SHARE_PERMISSION_REQUEST_CODE:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // Repeats the share steps of the row click for pendingPosition, since the
                        // tap itself stopped while the request was pending.
                        createShareDir();
                        File from = new File(soundPaths.get(pendingPosition));
                        String fileName = from.getName();
                        File to = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/sharedir/" + fileName);

                        try
                        {
                            copyFile(from, to);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            Log.i("_test", "Exception : " + e.getMessage());
                        }
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("audio/*");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download this sound from "+getResources().getString(R.string.app_name)+". click the link to download now http://play.google.com/store/apps/details?id=" + getPackageName());
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(to));
                        startActivityForResult(Intent.createChooser(shareIntent, "Share Sound File"), SHARE_CHOOSER_REQUEST_CODE);
                        return;
                    }
                    // If the platform will show a rationale for storage, the user is told and
                    // asked again; otherwise the settings dialog below is shown.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Home_Class.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        Toast.makeText(Home_Class.this, "Please allow permission", Toast.LENGTH_SHORT).show();
                        ensurePermissions(SHARE_PERMISSION_REQUEST_CODE);
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(Home_Class.this, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(Home_Class.this, Manifest.permission.CAMERA))
                    {
                        ensurePermissions(SHARE_PERMISSION_REQUEST_CODE);
                    } else
                    {
                        showPermissionDialog(SHARE_PERMISSION_REQUEST_CODE);
                    }
                    break;
                case SAVE_PERMISSION_REQUEST_CODE:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        // Repeats the save steps of the row click for pendingPosition.
                        createAppDir();
                        File from = new File(soundPaths.get(pendingPosition));
                        String fileName = from.getName();
                        File to = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/" + getResources().getString(R.string.app_name)
                                + "/" + fileName);
                        try
                        {
                            copyFile(from, to);
                            Toast.makeText(Home_Class.this, "Save", Toast.LENGTH_SHORT).show();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            Log.i("_test", "Exception : " + e.getMessage());
                        }
                        return;
                    }
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Home_Class.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        Toast.makeText(Home_Class.this, "Please allow permission", Toast.LENGTH_SHORT).show();
                        ensurePermissions(SAVE_PERMISSION_REQUEST_CODE);
                    } else if (ActivityCompat.shouldShowRequestPermissionRationale(Home_Class.this, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(Home_Class.this, Manifest.permission.CAMERA))
                    {
                        ensurePermissions(SAVE_PERMISSION_REQUEST_CODE);
                    } else
                    {
                        showPermissionDialog(SAVE_PERMISSION_REQUEST_CODE);
                    }
                    break;
                case PLAY_PERMISSION_REQUEST_CODE:
                    // only a refusal is handled here; the user taps again once granted
                    if ((grantResults[0] != PackageManager.PERMISSION_GRANTED))
                    {

                        // A refused play request asks again when a rationale can be shown for
                        // storage or phone state, else points to the settings screen.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(Home_Class.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                            Toast.makeText(Home_Class.this, "Please allow permission", Toast.LENGTH_SHORT).show();
                            ensurePermissions(PLAY_PERMISSION_REQUEST_CODE);
                        } else if (ActivityCompat.shouldShowRequestPermissionRationale(Home_Class.this, Manifest.permission.READ_PHONE_STATE))
                        {
                            ensurePermissions(PLAY_PERMISSION_REQUEST_CODE);
                        } else
                        {
                            showPermissionDialog(PLAY_PERMISSION_REQUEST_CODE);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Returns true only when every permission this action needs is granted. Otherwise it asks for
     * just the missing ones under requestCode and returns false, and the answer arrives in
     * onRequestPermissionsResult. Example: playing with storage granted but phone state missing
     * asks for READ_PHONE_STATE alone under code 3 and returns false.
     */
    boolean ensurePermissions(int requestCode)
    {
        int writePermissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // READ_PHONE_STATE is needed only for playback, which reacts to
        // phone state. Save and share need only storage.
        int phoneStatePermissionCheck = requestCode != PLAY_PERMISSION_REQUEST_CODE ? PackageManager.PERMISSION_GRANTED :
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE);

        List<String> missingPermissions = new ArrayList<>();
        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if ((requestCode == PLAY_PERMISSION_REQUEST_CODE) && phoneStatePermissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!missingPermissions.isEmpty())
        {
            // The request code passed here is what onRequestPermissionsResult switches on to pick
            // the follow-up action.
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
            return false;
        }
        return true;
    }

    private void showPermissionDialog(final int requestCode)
    {
        // Non-cancelable, so the user must choose between the settings screen and asking again.
        new AlertDialog.Builder(this)
                .setTitle("Permission Required").setCancelable(false)
                .setMessage("This app may not work correcttly without the requested permission. Open the app setting screen to modify app permission")
                .setPositiveButton("Open Settings", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // The details settings screen needs a package: Uri naming this app.
                        Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(uri);
                        // Started as a new task so the settings screen opens on its own, outside
                        // this activity's task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        // Cancel goes straight back to requesting the same permissions under the
                        // same code.
                        ensurePermissions(requestCode);
                    }
                })
                .create()
                .show();
    }

}
