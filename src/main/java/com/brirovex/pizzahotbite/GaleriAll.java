/*
 * Shows a swipeable full-screen gallery of image URLs. The "photo" extra is split on the literal
 * "[#]" into the page list for UrlPagerAdapter. The selection field is shared by the prev and next
 * buttons and the page-change listener, and nav and the "n / total" label are refreshed from it on
 * every page change. At either end, nav disables the matching button.
 */
package com.brirovex.pizzahotbite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.fenrilin.touchgallery.GalleryWidget.GalleryViewPager;
import com.fenrilin.touchgallery.GalleryWidget.UrlPagerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tr.brirovex.extras.MyTextView;

public class GaleriAll extends Activity {


    MyTextView tv_page;
    MyTextView tv_title;
    /**
     * Static, so it still points at this activity's view after the activity ends, until another
     * instance replaces it.
     */
    public static RelativeLayout layout_info;
    Bitmap bitmap;

    GalleryViewPager mViewPager;
    LinearLayout top_right , prew, next;
    private String[] photo;

    protected Uri bmpUri;

    int selection = 0;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        Intent gelen = getIntent();
        // The regex escapes the brackets so the split is on the literal "[#]": "a.jpg[#]b.jpg"
        // gives two pages, and text without the separator gives one. A missing "photo" extra
        // throws here.
        photo = gelen.getExtras().getString("photo").split("\\[#\\]");


        setMain();


    }

    private void setMain(){
        this.setContentView( R.layout.z_galery_all );

        tv_page = findViewById( R.id.tv_page );
        tv_title = findViewById( R.id.tv_title );

        layout_info = findViewById( R.id.layout_info );

        top_right=findViewById( R.id.top_right );
        top_right.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        } );

        prew=findViewById( R.id.prew );
        prew.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nav disables prew at page 0, so the decrement cannot go below zero.
                // setCurrentItem also fires onPageSelected, which sets selection again.
                mViewPager.setCurrentItem(--selection);

            }
        } );
        next=findViewById( R.id.next );
        next.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nav disables next on the last page, so the increment stays within photo.length.
                mViewPager.setCurrentItem(++selection);
            }
        } );


        selection=0;
        List<String> list_entry = new ArrayList<String>();
        Collections.addAll(list_entry, photo);


        UrlPagerAdapter mAdapter = new UrlPagerAdapter( this, list_entry );
        mViewPager = findViewById( R.id.viewer );
        // Keeps up to three pages loaded on each side of the current one.
        mViewPager.setOffscreenPageLimit( 3 );
        mViewPager.setAdapter( mAdapter );

        mViewPager.setCurrentItem(selection);
        nav(selection);


        // Starts at "1 / n", where n is the number of split entries.
        tv_page.setText(String.valueOf(selection+1) + " / " + photo.length);
        mViewPager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(final int position) {
                // keep the prev/next buttons in step with swipes
                selection = position;
                nav(position);
                tv_page.setText(String.valueOf(position+1) + " / " + photo.length);


            }

            @Override
            public void onPageScrolled(final int arg0, final float arg1, final int arg2) {}

            @Override
            public void onPageScrollStateChanged(final int arg0) {}
        } );






    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        selection=0;

    }

    /**
     * For three photos, position 0 disables only prew, 2 disables only next, and 1 enables both.
     * Disabled buttons are drawn at half alpha.
     */
    protected void nav(int pos){

        // With a single photo, position 0 is also the last one, so next is enabled only when
        // there is a second photo.
        if (pos==0){
            prew.setEnabled(false);
            prew.setAlpha( (float) 0.5 );
            next.setEnabled(photo.length>1);
            next.setAlpha( photo.length>1 ? 1 : (float) 0.5 );
        }
        else if (pos==photo.length-1){
            next.setEnabled(false);
            next.setAlpha( (float) 0.5 );
            prew.setEnabled(true);
            prew.setAlpha( 1 );
        }else{
            prew.setEnabled(true);
            prew.setAlpha( 1 );
            next.setEnabled(true);
            next.setAlpha( 1 );
        }


    }

}
