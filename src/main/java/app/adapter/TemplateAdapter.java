/*
 * Lists Contact entries as template rows showing the name, an author and language line, and a
 * download control. The download control's state comes from two sources: the lifecycle listener's
 * pending check and each contact's downloaded flag. Tapping a row opens an information dialog with
 * the template's name and description. Tapping the download button hands the template id to the
 * DescriptionListener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.listeners.ActivityLifecycleListener;
import app.listeners.DescriptionListener;
import app.eldanex.Contact;
import bradator.android.R;
import bradator.android.fragments.InformationDialogFragment;

public class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {
    /**
     * Non-static so onClick can reach the adapter's context, which must be an AppCompatActivity
     * for the dialog cast to hold.
     */
    public class TemplateViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final TextView nameView;
        public final TextView infoView;
        public final ImageView downloadButton;
        public final ImageView downloadedIcon;
        public final ProgressBar progressBar;
        public Contact template;

        public TemplateViewHolder(View v) {
            super(v);
            // The holder is its own click listener, set once per inflated view. onClick reads
            // template when the tap comes, so it always shows the most recent bind.
            itemView.setClickable(true);
            itemView.setOnClickListener(this);
            nameView = (TextView) v.findViewById(R.id.template_name);
            infoView = (TextView) v.findViewById(R.id.extended_info);
            downloadButton = (ImageView) itemView.findViewById(R.id.btn_download);
            downloadedIcon = (ImageView) itemView.findViewById(R.id.img_downloaded);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        }

        @Override
        public void onClick(View v) {
            InformationDialogFragment dialog = InformationDialogFragment.newInstanceWithStrings(template.getTemplateName(), template.getTemplateDescription());
            // Uses the framework fragment manager, under the tag "dialog".
            dialog.show(((AppCompatActivity) context).getFragmentManager(), "dialog");
        }
    }

    /**
     * Held by reference; markDownloaded changes its entries in place.
     */
    public final ArrayList<Contact> templates;
    public final DescriptionListener listener;
    public final ActivityLifecycleListener lifecycleListener;
    public final Context context;


    public TemplateAdapter(ArrayList<Contact> templates, Context context, DescriptionListener listener, ActivityLifecycleListener lifecycleListener) {
        this.templates = templates;
        this.listener = listener;
        this.lifecycleListener = lifecycleListener;
        this.context = context;
    }

    /**
     * Marks every contact with the given template id as downloaded. Each contact's template id
     * must be non-null.
     * Only the model changes; rows show it on their next bind.
     */
    public void markDownloaded(String templateId) {
        for(Contact contact : templates) {
            if (contact.getTemplateId().equals(templateId)) {
                contact.setDownloaded(true);
            }
        }
    }

    @Override
    public TemplateAdapter.TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_templatedesc, parent, false);
        return new TemplateAdapter.TemplateViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TemplateAdapter.TemplateViewHolder holder, int position) {

        final Contact template = templates.get(position);
        holder.nameView.setText(template.getTemplateName());
        // Joins author and language with " - ": author X and language Y give "X - Y".
        holder.infoView.setText(String.format("%s - %s", template.getAuthor(), template.getLanguage()));
        holder.template = template;

        // Downloading takes priority over the downloaded state: the progress bar shows and the
        // downloaded icon is hidden whatever isDownloaded returns. INVISIBLE keeps the view's space,
        // while GONE drops it.
        if (lifecycleListener.isPending(template.getTemplateId())) {
            holder.downloadButton.setVisibility(View.INVISIBLE);
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.downloadedIcon.setVisibility(View.GONE);
        } else {
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.INVISIBLE);
            if (template.isDownloaded())
                holder.downloadedIcon.setVisibility(View.VISIBLE);
            else
                holder.downloadedIcon.setVisibility(View.GONE);
        }

        // A fresh listener on each bind replaces the last one, since a view keeps only one. It
        // captures this bind's template rather than reading the holder.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.downloadTemplate(template.getTemplateId());
            }
        });

    }

    @Override
    public int getItemCount() {
        return templates.size();
    }

}
