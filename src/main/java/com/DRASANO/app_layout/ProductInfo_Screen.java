package com.DRASANO.app_layout;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.DRASANO.Configs.Config;
import com.DRASANO.Tag.Tag;
import com.DRASANO.Tag.TagReport;
import com.DRASANO.TagCache.TagCache;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.qti.qrs.QRSProductData;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code ProductInfo_Screen} class represents the screen to display detailed
 * product information.
 */
public class ProductInfo_Screen extends AppCompatActivity {

    /**
     * This text replaces any tag field that holds the -1 marker.
     */
    public static final String INVALID = "Invalid";
    public final String TAG = this.getClass().getSimpleName();
    ImageView myArrow;
    ImageView productImage;
    TextView toolbarTitle,companyID,productTypeID,companyName,cloudTimestamp,productSerialNumber,globalProductCategory,netContent,productDesc,peakRSSI,pc,xpcW1,xpcW2,crc;
    ProgressBar progress;
    /**
     * The UII is kept so onTagDataResolved can fetch the updated cache entry again. It stays null
     * until onCreate reads the tag.
     */
    private String uii;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_product_info_screen);

        UIHandler.getInstance().setCurrActivity(ProductInfo_Screen.this);

        // Initialize ImageView for the arrow button
        myArrow = findViewById(R.id.my_arrow);

        // Set a click listener on the arrow button
        myArrow.setOnClickListener(new View.OnClickListener() {
            // This behaves the same as onBackPressed.
            @Override
            public void onClick(View v) {
                // Create an intent to navigate back to MainActivity
                Intent intentFromProductInfoToMainActivity = new Intent(ProductInfo_Screen.this, MainActivity.class);
                // Start the MainActivity
                startActivity(intentFromProductInfoToMainActivity);
                // Finish the current activity (ProductInfo_Screen)
                finish();
            }
        });
        // The launching intent must carry a Tag under "tagObject", since tag is used without a
        // null check.
        Tag tag = getIntent().getParcelableExtra("tagObject");

        //display product data
        uii = tag.getUIIData();
        Log.d(TAG,"uii: "+uii);
        Log.d(TAG,"uii is present?"+TagCache.getTagCacheInstance().getTagCache().containsKey(convertStringToUIIIntList(uii)));
        // This lookup sits outside the try, so uii must be non-null and of even length here.
        TagReport tagReport = TagCache.getTagCacheInstance().getTagCache().get(convertStringToUIIIntList(uii));
        // A missing cache entry leaves tagReport null, and any other failure in the lookups or
        // setters below lands in the catch. Either way the exception is only logged and the
        // remaining views keep their layout defaults. The product views are looked up first, as
        // onTagDataResolved fills them later.
        try {
            toolbarTitle = findViewById(R.id.toolbar_title);
            productImage = findViewById(R.id.productImage);
            progress = findViewById(R.id.progress);
            productDesc = findViewById(R.id.productDesc);
            companyID = findViewById(R.id.companyID);
            productTypeID = findViewById(R.id.productTypeID);
            companyName = findViewById(R.id.companyName);
            cloudTimestamp = findViewById(R.id.cloudTimestamp);
            productSerialNumber = findViewById(R.id.productSerialNumber);
            netContent = findViewById(R.id.netContent);
            globalProductCategory = findViewById(R.id.globalProductCategory);
            QRSProductData productData = tagReport.getProductData();
            updateProductDataViews(
                    productData.getCompanyId(),
                    productData.getProductTypeId(),
                    productData.getCompanyName(),
                    productData.getProductName(),
                    productData.getProductDescription(),
                    productData.getProductImage(),
                    productData.getCloudTimestamp(),
                    productData.getProductSerialNumber(),
                    productData.getNetContent(),
                    productData.getGlobalProductCategory()
            );
            Log.d(TAG,"after updatingProductDataViews");
            peakRSSI = findViewById(R.id.peakRSSI);
            pc = findViewById(R.id.pcTextView);
            xpcW1 = findViewById(R.id.xpcW1TextView);
            xpcW2 = findViewById(R.id.xpcW2TextView);
            crc = findViewById(R.id.crcTextView);
            Log.e(TAG, "peakRSSI view is " + (peakRSSI != null ? "not null" : "null"));
            Log.e(TAG, "pc view is " + (pc != null ? "not null" : "null"));
            Log.e(TAG, "xpcW1 view is " + (xpcW1 != null ? "not null" : "null"));
            Log.e(TAG, "xpcW2 view is " + (xpcW2 != null ? "not null" : "null"));
            Log.e(TAG, "crc view is " + (crc != null ? "not null" : "null"));

            Log.e(TAG, "toolbarTitle view is " + (toolbarTitle != null ? "not null" : "null"));
            Log.e(TAG, "productImage view is " + (productImage != null ? "not null" : "null"));
            Log.e(TAG, "progress view is " + (progress != null ? "not null" : "null"));
            Log.e(TAG, "productDesc view is " + (productDesc != null ? "not null" : "null"));
            Log.e(TAG, "companyID view is " + (companyID != null ? "not null" : "null"));
            Log.e(TAG, "productTypeID view is " + (productTypeID != null ? "not null" : "null"));
            Log.e(TAG, "companyName view is " + (companyName != null ? "not null" : "null"));
            Log.e(TAG, "cloudTimestamp view is " + (cloudTimestamp != null ? "not null" : "null"));
            Log.e(TAG, "productSerialNumber view is " + (productSerialNumber != null ? "not null" : "null"));
            Log.e(TAG, "netContent view is " + (netContent != null ? "not null" : "null"));
            Log.e(TAG, "globalProductCategory view is " + (globalProductCategory == null ? "null" : "not null"));

            if (tag.getPeakRSSI() == Tag.INVALID){
                peakRSSI.setText(INVALID);
            }
            else {
                // A raw value of -1 is the "no reading" marker. Other values are hundredths, e.g.
                // -6550 shows as "-65.5".
                peakRSSI.setText(String.valueOf(tag.getPeakRSSI()/100.0));
            }
            if (tag.getPc() == Tag.INVALID){
                pc.setText(INVALID);
            }
            else {
                // This is uppercase hex with no padding, e.g. 12288 shows as "0x3000". XPC words
                // below are shown in decimal instead.
                pc.setText(String.format("0x%X",tag.getPc()));
            }
            Log.d(TAG,"between PC and XPC_W1");
            if (tag.getXpcW1() == Tag.INVALID){
                xpcW1.setText(INVALID);
            }
            else {
                xpcW1.setText(String.valueOf(tag.getXpcW1()));
            }
            if (tag.getXpcW2() == Tag.INVALID){
                xpcW2.setText(INVALID);
            }
            else {
                xpcW2.setText(String.valueOf(tag.getXpcW2()));
            }
            if (tag.getCrc() == Tag.INVALID){
                crc.setText(INVALID);
            }
            else {
                crc.setText(String.format("0x%X",tag.getCrc()));
            }
            Log.d(TAG,"after crc");

        }
        catch(Exception e){
            Log.d(TAG,"exception: "+e);
        }

    }

    /**
     * Handle the onBackPressed event to navigate back to MainActivity.
     */
    @Override
    public void onBackPressed() {
        // A fresh MainActivity is started rather than relying on the back stack, matching the
        // arrow button.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }




    /**
     * Called when tag data is resolved.
     */
    public void onTagDataResolved() {
        // Update UI with resolved tag data
        // display product data
        if (uii != null) {
            Log.d(TAG,"onTagDataResolved: uii: "+ uii);
            // The views were looked up in onCreate. A tag cleared from the cache has no product
            // data to show.
            TagReport tagReport = TagCache.getTagCacheInstance().getTagCache().get(convertStringToUIIIntList(uii));
            if (tagReport == null) {
                return;
            }
            QRSProductData productData = tagReport.getProductData();

            updateProductDataViews(
                    productData.getCompanyId(),
                    productData.getProductTypeId(),
                    productData.getCompanyName(),
                    productData.getProductName(),
                    productData.getProductDescription(),
                    productData.getProductImage(),
                    productData.getCloudTimestamp(),
                    productData.getProductSerialNumber(),
                    productData.getNetContent(),
                    productData.getGlobalProductCategory()
            );
        }
    }

    /**
     * Update product data views with the resolved data.
     *
     * @param companyId             The company ID to display.
     * @param productTypeId         The product type ID to display.
     * @param companyName           The company name to display.
     * @param productName           The product name to display.
     * @param productDescription    The product description to display.
     * @param productImage          The product image URL to display.
     * @param cloudTimestamp        The cloud timestamp to display.
     * @param productSerialNumber   The product serial number to display.
     * @param netContent             The net content to display.
     * @param globalProductCategory The global product category to display.
     */
    private void updateProductDataViews(String companyId, String productTypeId, String companyName,
                                        String productName, String productDescription,
                                        String productImage, String cloudTimestamp,
                                        String productSerialNumber, String netContent,
                                        String globalProductCategory) {
        // With the resolver disabled, every field shows "Product Not Found" regardless of the data
        // passed in.
        if (Config.getConfigInstance().isEnableProductResolver()) {
            // Display product name in the toolbar
            Log.d(TAG,"updateProductDataViews: productName: "+ productName);
            // An empty value is shown as "EMPTY". Each argument must be non-null, because isEmpty
            // is called on it.
            toolbarTitle.setText(productName.isEmpty() ? "EMPTY" : productName);
            // Display product image using Glide
            Log.d(TAG,"updateProductDataViews: productImage: "+ productImage);

            if (!productImage.isEmpty()) {
                Log.d(TAG,"updateProductDataViews: productImage executing: "+ productImage);
                // The ProgressBar shows only while a load runs; Glide's callbacks hide it again.
                progress.setVisibility(View.VISIBLE);
                // Tying the request to this activity lets Glide follow its lifecycle.
                Glide.with(ProductInfo_Screen.this).load(productImage).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Hide the ProgressBar when loading fails
                        progress.setVisibility(View.GONE);
                        // Returning false lets Glide go on with its own failure handling for the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Hide the ProgressBar when loading is successful
                        progress.setVisibility(View.GONE);
                        // Returning false lets Glide still set the drawable into the ImageView.
                        return false;
                    }
                }).into(this.productImage);
            }
            // Display product description
            Log.d(TAG,"updateProductDataViews: productDescription: "+ productDescription);
            productDesc.setText(productDescription.isEmpty() ? "EMPTY" : productDescription);

            // Display company ID
            Log.d(TAG,"updateProductDataViews: companyId: "+ companyId);
            companyID.setText(companyId.isEmpty() ? "EMPTY" : companyId);

            // Display product type ID
            Log.d(TAG,"updateProductDataViews: productTypeId: "+ productTypeId);
            productTypeID.setText(productTypeId.isEmpty() ? "EMPTY" : productTypeId);

            // Display company name
            Log.d(TAG,"updateProductDataViews: companyName: "+ companyName);
            this.companyName.setText(companyName.isEmpty() ? "EMPTY" : companyName);

            // Display cloud timestamp
            Log.d(TAG,"updateProductDataViews: cloudTimestamp: "+ cloudTimestamp);
            this.cloudTimestamp.setText(cloudTimestamp.isEmpty() ? "EMPTY" : cloudTimestamp);

            // Display product serial number
            Log.d(TAG,"updateProductDataViews: productSerialNumber: "+ productSerialNumber);
            this.productSerialNumber.setText(productSerialNumber.isEmpty() ? "EMPTY" : productSerialNumber);

            // Display net content
            Log.d(TAG,"updateProductDataViews: netContent: "+ netContent);
            this.netContent.setText(netContent.isEmpty() ? "EMPTY" : netContent);

            // Display global product category
            Log.d(TAG,"updateProductDataViews: globalProductCategory: "+ globalProductCategory);
            this.globalProductCategory.setText(globalProductCategory.isEmpty() ? "EMPTY" : globalProductCategory);
        }else {
            // Set default or no product found texts
            toolbarTitle.setText("Product Not Found");
            progress.setVisibility(View.GONE);
            // This clears any image a previous call may have loaded.
            this.productImage.setImageResource(R.drawable.blank);
            productDesc.setText("Product Not Found");
            companyID.setText("Product Not Found");
            productTypeID.setText("Product Not Found");
            this.companyName.setText("Product Not Found");
            this.cloudTimestamp.setText("Product Not Found");
            this.productSerialNumber.setText("Product Not Found");
            this.netContent.setText("Product Not Found");
            this.globalProductCategory.setText("Product Not Found");
        }
    }

    /**
     * Turns a hex UII string into one int per byte, two characters at a time, e.g. "E2801A" gives
     * [226, 128, 26]. The string must have even length and hex digits only. Otherwise substring or
     * parseInt throws. The result is used as a TagCache key, so lookups match when the list holds
     * the same values in the same order.
     */
    private List<Integer> convertStringToUIIIntList(String uiiString){
        List<Integer> uiiIntList = new ArrayList<>();
        for( int i=0; i<uiiString.length(); i+=2 ){
            int hexValue = Integer.parseInt( uiiString.substring(i, i+2), 16);
            uiiIntList.add(hexValue);
        }
        return uiiIntList;
    }

}
