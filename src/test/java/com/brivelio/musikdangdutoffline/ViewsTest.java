/*
 * Robolectric tests for the app's custom views and its Glide setup. AspectRatioImageView gets a
 * 400x200 image under a 400x400 ancestor named by id and is measured under different specs.
 * DetachingRecyclerView is removed from its parent, and the Glide singleton is read by reflection.
 */
package com.brivelio.musikdangdutoffline;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private AspectRatioImageView imageIn(FrameLayout parent, String fix, String widthRatio) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // parentId names the ancestor whose size the view shares, widthRatio gives its share, and
        // fixDimension picks which sides that share bounds.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fixDimension, fix)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.parentId, "@id/audio_download_notification")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        // The 2:1 ratio of this 400x200 image is what every expected size below is derived from.
        image.setIntrinsicWidth(400);
        image.setIntrinsicHeight(200);
        view.setImageDrawable(image);
        parent.addView(view);
        return view;
    }

    private FrameLayout parent() {
        // Never attached or measured, so its 400x400 comes only from these layout params.
        FrameLayout parent = new FrameLayout(Robolectric.buildActivity(Activity.class).get());
        // The id matches the parentId attribute, so the view finds this frame as its ancestor.
        parent.setId(R.id.audio_download_notification);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        return parent;
    }

    @Test
    public void aspectRatioImageFitsBothLimitsOfItsAncestorShare() {
        // the ancestor is 400 wide and the image may take half: a 400x200 image becomes 200x100
        AspectRatioImageView view = imageIn(parent(), "width|height", "0.5");
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioFixedWidthSetsHeightFromTheWidthLimit() {
        // The width limit is 400 x 0.75 = 300, and the 2:1 image then needs a height of 300 / 2 =
        // 150.
        AspectRatioImageView view = imageIn(parent(), "width", "0.75");
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageInAWindowWithNoSuchAncestorKeepsItsOwnLimits() {
        // the walk for the named ancestor reaches the window's root
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // No ancestor has that id, so the width stays bounded by the spec's 1000 and the 2:1 image
        // gets a height of 1000 / 2 = 500.
        AspectRatioImageView view = imageIn(root, "width", "0.5");
        int spec = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST);
        view.measure(spec, spec);
        assertEquals(500, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioFixedHeightInAScrollingAxisKeepsTheImageSize() {
        // Height is the fixed side but its spec is UNSPECIFIED, so no limit applies and the image
        // keeps its intrinsic 400x200.
        AspectRatioImageView view = imageIn(parent(), "height", "0.5");
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        root.addView(list);
        // An adapter with no items is enough, since only whether the list keeps it is checked.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        assertNotNull(list.getAdapter());
        // Removal detaches the list from the window, which is when it drops its adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void glideReadsTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(TestSupport.app());
        // Glide.get builds the singleton on first use, applying the modules declared in the
        // manifest; the private field exposes the decode format they set.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }
}
