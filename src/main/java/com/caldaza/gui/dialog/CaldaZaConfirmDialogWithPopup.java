/*
 * Shows a title-less dialog with a message, confirm and cancel buttons, and an optional banner
 * image loaded with Glide. Tapping the banner opens a URL through an ACTION_VIEW intent. All state
 * comes in through the constructor and lives in fields, and show() adds the dialog to the
 * activity's fragment manager. Each button first reports to the EventListener and then dismisses
 * the dialog. A cancel by back press or outside touch reports onCancelClick with a null view, and
 * building the view also saves a boolean preference.
 */
package com.caldaza.gui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.caldaza.R;
import com.caldaza.gui.floatbutton.CaldaZaOverlayView;
import com.caldaza.utils.Preference;

/**
 * The constructor takes arguments and keeps all state in fields, not in an arguments Bundle; the
 * lint check is silenced for that. A dialog that the framework makes anew with the no-argument
 * constructor, when its activity is recreated, has none of that state and closes.
 */
@SuppressLint("ValidFragment")
public class CaldaZaConfirmDialogWithPopup extends DialogFragment
{
    /**
     * Receives the button taps; onCancelClick also fires with a null view when the dialog is
     * cancelled without either button.
     */
    public interface EventListener {
        void onConfirmClick(View view);
        void onCancelClick(View view);
    }

    /**
     * The tag is the simple name of CaldaZaOverlayView, not of this class, so a lookup of this
     * dialog by tag must use that name.
     */
    private static String TAG = CaldaZaOverlayView.class.getSimpleName();

    /**
     * The activity is used for the fragment manager in show(), for saving the preference and for
     * Glide; when it is null, onCreate dismisses the dialog.
     */
    Activity activity;
    private final String urlBanner;
    private final String urlToOpen;
    private final String message;
    private final String strConfirm;
    private final String strCancel;

    EventListener eventListener;

    /**
     * Passes a null activity and empty strings, so a dialog built this way is dismissed in
     * onCreate, and its empty urlBanner and urlToOpen skip the banner load and the URL opening.
     */
    public CaldaZaConfirmDialogWithPopup() {
        this(null, "", "", "", "", "", null);
    }

    @SuppressLint("ValidFragment")
    public CaldaZaConfirmDialogWithPopup(Activity activity,String urlBanner,String urlToOpen, String message, String strConfirm, String strCancel, EventListener eventListener) {
        this.activity = activity;
        this.urlBanner=urlBanner;
        this.urlToOpen=urlToOpen;
        this.message = message;
        this.strConfirm = strConfirm;
        this.strCancel = strCancel;
        this.eventListener =  eventListener;
        // Set in the constructor, before the dialog window exists, so STYLE_NO_TITLE is applied
        // when the dialog is created.
        this.setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layoutRoot = inflater.inflate(R.layout.confirm_dialog_popup, container, false);

        // Clears the decor view's background so only the inflated layout is drawn around the
        // content.
        getDialog().getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
        // An exception anywhere in this wiring is printed, and the layout is still returned with
        // whatever was set up before the failure.
        try {
            //save to show dashboard
            Preference.save(activity, "shared_pref_show_dashboard",true);

            TextView txtMessage = layoutRoot.findViewById(R.id.txt_message);
            Button btnConfirm = layoutRoot.findViewById(R.id.btn_confirm);
            Button btnCancel = layoutRoot.findViewById(R.id.btn_cancel);
            btnConfirm.setText(this.strConfirm);
            btnCancel.setText(this.strCancel);
            txtMessage.setText(this.message);
            ImageView imgBanner =  layoutRoot.findViewById(R.id.iv_banner);
            // With an empty urlBanner the ImageView keeps what the layout gives it, and the click
            // listener below is still attached.
            if(!this.urlBanner.isEmpty()){
                RequestOptions requestOptions = new RequestOptions()
                        .fitCenter();

                Glide.with(activity)
                        .load(this.urlBanner)
                        .apply(requestOptions)
                        .into(imgBanner);
            }
            //open URL
            imgBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //open URL
                    if( !urlToOpen.isEmpty()){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
                        try {
                            startActivity(browserIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            btnCancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(eventListener != null)
                    {
                        eventListener.onCancelClick(v);
                    }
                    // The listener runs before dismiss(), so it still sees the dialog attached;
                    // dismiss() does not call onCancel, so the cancel callback is not reported
                    // twice.
                    CaldaZaConfirmDialogWithPopup.this.dismiss();
                }
            });
            btnConfirm.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(eventListener != null)
                    {
                        eventListener.onConfirmClick(v);
                    }
                    CaldaZaConfirmDialogWithPopup.this.dismiss();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return layoutRoot;
    }

    /**
     * Has an empty body with no super call, so the fragment saves nothing into the Bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // intentionally does not call super
    }

    /**
     * Runs only for a cancel through the dialog itself, such as a back press or an outside touch,
     * not for the button paths.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if(eventListener != null)
        {
            eventListener.onCancelClick(null);
        }
    }

    public void show()
    {
        try
        {
            // With a null activity, or when the fragment transaction fails, the exception is
            // printed and the dialog is not shown.
            this.show(activity.getFragmentManager(), TAG);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


}
