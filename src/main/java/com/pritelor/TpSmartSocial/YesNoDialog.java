/*
 * Builds a non-cancelable two-button dialog from the dialog_yes_no layout and fills in its title,
 * message and button labels at construction. The window spans the screen width, fits its content
 * height and is centred. Its transparent background means only the layout's own drawing shows.
 * Callers attach behaviour through the two setters, and the dialog has no dismiss of its own, so
 * those listeners must close it.
 */
package com.pritelor.TpSmartSocial;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class YesNoDialog extends Dialog
{
    Button yesButton;
    Button noButton;

    public YesNoDialog(Context context,String title,String message,String yesText,String noText)
    {
        super(context);
        setContentView(R.layout.dialog_yes_no);
        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);

        TextView textTitle=(TextView)findViewById(R.id.textTitleContent);
        TextView textMessage=(TextView)findViewById(R.id.textMessageContent);
        yesButton=(Button)findViewById(R.id.buttonYes);
        noButton=(Button)findViewById(R.id.buttonNo);

        textTitle.setText(title);
        textMessage.setText(message);
        yesButton.setText(yesText);
        noButton.setText(noText);

        // Back presses and touches outside the dialog do not close it.
        setCancelable(false);
    }

    public void setOnYesClickListener(View.OnClickListener onClickListener)
    {
        yesButton.setOnClickListener(onClickListener);
    }

    public void setOnNoClickListener(View.OnClickListener onClickListener)
    {
        noButton.setOnClickListener(onClickListener);
    }
}
