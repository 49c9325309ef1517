/*
 * Feeds an image slider. Each page shows the picture at the matching URL in Links, loaded by
 * Picasso, and a tap opens the ZoomPhoto screen with the ID at the same index. Links and IDs are
 * public arrays that must be filled before the slider binds pages, and IDs needs at least as many
 * entries as Links.
 */
package ru.bravidor;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.smarteist.autoimageslider.SliderViewAdapter;
import com.squareup.picasso.Picasso;

public class SliderAdapter extends SliderViewAdapter<SliderAdapter.SliderAdapterVH> {

    private Context context;
    public String[] Links;
    public int[] IDs;

    public SliderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public SliderAdapterVH onCreateViewHolder(ViewGroup parent) {
        // Inflating with a null parent drops the layout parameters set on the item's root element.
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.image_slider_layout_item, null);
        return new SliderAdapterVH(inflate);
    }

    @Override
    public void onBindViewHolder(SliderAdapterVH viewHolder, final int position) {
        viewHolder.imageViewBackground.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Cleared on each bind because holders are reused across pages.
        viewHolder.textViewDescription.setText("");
        Picasso.get().load(Links[position]).into(viewHolder.imageViewBackground);

        viewHolder.imageViewBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newAct = new Intent(context, ZoomPhoto.class);
                // position is fixed when the page is bound, so a tap sends the ID for that page.
                newAct.putExtra("SelectPhotoID", IDs[position]);
                context.startActivity(newAct);
            }
        });

    }

    @Override
    public int getCount() {
        // Throws NullPointerException if Links was never assigned.
        return Links.length;
    }

    class SliderAdapterVH extends SliderViewAdapter.ViewHolder {

        View itemView;
        ImageView imageViewBackground;
        TextView textViewDescription;

        public SliderAdapterVH(View itemView) {
            super(itemView);
            imageViewBackground = itemView.findViewById(R.id.iv_auto_image_slider);
            textViewDescription = itemView.findViewById(R.id.tv_auto_image_slider);
            this.itemView = itemView;
        }
    }
}
