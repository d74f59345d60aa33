/*
 * Keeps one shared store of tag reports keyed by UII (a list of byte values) and builds the
 * counts, text and list views the screens show from it. updateTagCache merges each batch of
 * reports into a concurrent map, and it records how recently each UII was seen in an
 * access-ordered LinkedHashMap capped at MAX_TAGS. updateProductData attaches product data to an
 * entry it finds by hex UII. setCurrentOperation tracks the current and previous operation, and
 * that state decides whether stopped tags are skipped in counts and whether the RSSI adapter
 * enables its timeout. setIsStopped is meant to run when a scan ends, so that the next scan adds
 * each tag's earlier count into prevTagCount instead of losing it.
 */
package com.DRASANO.TagCache;

import android.app.Activity;
import android.util.Log;

import com.DRASANO.Tag.Tag;
import com.DRASANO.Tag.TagAdapter;
import com.DRASANO.Tag.TagRSSIAdapter;
import com.DRASANO.Tag.TagReport;
import com.qti.qrs.QRSProductData;
import com.qti.qrs.QRSReport;
import com.qti.qrs.QRSReportList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TagCache {

    private final String LOG_TAG = this.getClass().getSimpleName();

    private static TagCache tagCacheInstance = null;

    /**
     * Main store, one TagReport per UII. Keys are compared with List.equals, so an ArrayList
     * rebuilt from a hex string finds the same entry as the list that came with the report.
     */
    private ConcurrentHashMap<List<Integer>, TagReport> tagCache;

    public static final int NO_OPERATION = 0;
    public static final int SCAN_OPERATION = 1;
    public static final int ACCESS_OPERATION = 2;
    public static final int SEARCH_OPERATION = 3;
    public static final int FETCHRSSI_OPERATION = 4;

    /**
     * Records recency only, since every value is true. Its key order drives getTagListSnapshot,
     * and because of the size cap it holds at most MAX_TAGS UIIs even when tagCache holds more.
     */
    private Map<List<Integer>, Boolean> uiiMap;
    public final static int MAX_TAGS = 1000;
    /**
     * Kept for callers between refreshes; nothing in this class reads or updates these two counts.
     */
    private int prevTotalCount;
    private int prevUniqueCount;

    public int getPrevTotalCount() {
        return prevTotalCount;
    }

    public int getPrevUniqueCount() {
        return prevUniqueCount;
    }

    public void setPrevTotalCount(int prevCount) {
        this.prevTotalCount = prevCount;
    }

    public void setPrevUniqueCount(int prevUnique) {
        this.prevUniqueCount = prevUnique;
    }

    /**
     * Creates the instance on first use; every later call returns that same object, so all screens
     * share one cache and one operation state.
     */
    public static TagCache getTagCacheInstance() {
        if (tagCacheInstance == null) {
            tagCacheInstance = new TagCache();
        }
        return tagCacheInstance;
    }
    private int currentOperation;
    private int previousOperation;
    private boolean isDeactivated;

    public int getCurrentOperation() {
        return currentOperation;
    }
    public int getPreviousOperation()
    {
        return previousOperation;
    }



    public boolean getIsDeactivated() {
        return isDeactivated;
    }

    public void setIsDeactivated(boolean isDeactivated)
    {
            this.isDeactivated = isDeactivated;
    }

    public void setCurrentOperation(int op) {
        Log.d(LOG_TAG, "setCurrentOperation: op: " + op );
        Log.d(LOG_TAG, "setCurrentOperation: previousOperation before: " + previousOperation);
        Log.d(LOG_TAG, "setCurrentOperation: currentOperation before: " + currentOperation);

        // Shifts the old operation into previousOperation. fetchTagRSSIListView and the screens
        // read that value to handle the period just after a scan or search. A second stop
        // (two stop events for one operation) leaves the stopped operation in previousOperation.
        if (op == NO_OPERATION && currentOperation == NO_OPERATION)
            return;
        previousOperation = currentOperation;
        this.currentOperation = op;

        Log.d(LOG_TAG, "setCurrentOperation: previousOperation after: " + previousOperation);
        Log.d(LOG_TAG, "setCurrentOperation: currentOperation after: " + currentOperation);
    }

    public int getTotalReads()
    {
        int totalReads = 0;
        // Adds up only the current report's found count; prevTagCount is left out. For example,
        // two tags with counts 4 and 6 give 10, but during a scan a tag still flagged stopped is
        // skipped.
        for (Map.Entry<List<Integer>,TagReport> hmElement: getTagCacheInstance().getTagCache().entrySet()) {
            if(currentOperation == SCAN_OPERATION && hmElement.getValue().getIsStopped())
                continue;

            int count = hmElement.getValue().getQrsReport().get_Tag_found_count();
            totalReads+=count;
        }

        return totalReads;
    }

    public int getUniqueCountInCurrentScan()
    {
        int totalUnique = 0;
        for (Map.Entry<List<Integer>,TagReport> hmElement: getTagCacheInstance().getTagCache().entrySet()) {

            /*
            While scanning, don't count tags that are still marked as stopped
            from an earlier scan.
            */
            if(currentOperation == SCAN_OPERATION && hmElement.getValue().getIsStopped())
                continue;

            // A tag counts once if its current report has any reads, whatever the size of that
            // count.
            if(hmElement.getValue().getQrsReport().get_Tag_found_count() > 0)
                totalUnique++;
        }

        return totalUnique;
    }

    public void updateTagCache( List< QRSReportList> qRSReports ) { //InventoryUpdate

        Log.d(LOG_TAG, "updateTagCache" );
        Log.d(LOG_TAG, "qRSReports.size(): " + Integer.toString( qRSReports.size() ) );

        for( QRSReportList tagList : qRSReports ) //Loop to make the Inventorylist
        {
            for( QRSReport tagData: tagList.getReports() ) {
                /* Loop to make the Tag */
                List<Integer> uii = tagData.get_Uii_data();
                Log.d(LOG_TAG, "uii: " + convertUIIToString(uii) );

                // The incoming report's UII list is used directly as the key, so an entry is found
                // only when its elements match exactly.
                TagReport tagInCache = tagCache.get(uii);

                if (tagInCache != null) { // Item is already there

                    Log.d(LOG_TAG, "tagInCache not null");
                    Log.d(LOG_TAG, "tagInCache: " + tagInCache.toString() );
                    Log.d(LOG_TAG,"tagInCache.getIsStopped(): "+ tagInCache.getIsStopped());
                    Log.d(LOG_TAG, "currentOperation: " + currentOperation );

                    // A stopped tag seen again in a new scan keeps its old count by adding it to
                    // prevTagCount before its report is replaced. For example, found count 5 and
                    // prevTagCount 3 give prevTagCount 8, and the snapshot later shows the new
                    // found count plus 8. A report arriving just after a scan still holds that
                    // scan's count, so it only replaces the report.
                    if(tagInCache.getIsStopped() && currentOperation == SCAN_OPERATION)
                    {
                        Log.d(LOG_TAG, "tagInCache.getQrsReport().get_Tag_found_count(): " + tagInCache.getQrsReport().get_Tag_found_count() );
                        Log.d(LOG_TAG, "tagInCache.getPrevTagCount(): " + tagInCache.getPrevTagCount() );
                        tagInCache.setPrevTagCount(tagInCache.getPrevTagCount() + tagInCache.getQrsReport().get_Tag_found_count());

                        tagInCache.setIsStopped(false);

                    }

                    // The new report fully replaces the old one; only prevTagCount carries earlier
                    // reads forward.
                    tagInCache.setQrsReport(tagData);

                    uiiMap.put(uii,true); //Move UII to end of the access-ordered LinkedHashMap to preserve order
                } else //item is not present and it is a new entry
                {
                    Log.d(LOG_TAG, "tagInCache is null");
                    TagReport newTag=new TagReport();
                    newTag.setQrsReport(tagData);

                    // A new entry starts with prevTagCount and the stopped flag left as TagReport
                    // sets them by default, so its snapshot count is just the reported count.
                    tagCache.put(uii, newTag); // Add new entry to HashMap

                    uiiMap.put(uii,true); // Add new entry into the LinkedHashMap as its newest entry
                }

            }

        }

    }

    public void updateProductData(QRSProductData productData)
    {
        Log.d(LOG_TAG, "updateProductData: productData: " + productData );
        Log.d(LOG_TAG, "updateProductData: productData.getUii(): " + productData.getUii() );
        Log.d(LOG_TAG, "updateProductData: convertStringToUIIIntList(productData.getUii()): " + convertStringToUIIIntList( productData.getUii() ) );
        Log.d(LOG_TAG, "updateProductData: tagCache containsKey?: " + tagCache.containsKey( convertStringToUIIIntList( productData.getUii() ) ) );

        // The hex UII is parsed back into an int list for the lookup, so "300A" becomes [48, 10].
        // Product data for a UII not in the cache is dropped.
        if( tagCache.containsKey( convertStringToUIIIntList( productData.getUii() ) ) ) {
            TagReport tagInCache = tagCache.get(convertStringToUIIIntList( productData.getUii() ) );
            tagInCache.setProductData(productData);
            tagInCache.setResolved(true);
        }

    }

    //Code to override removeEldest method in LinkedHashMap
    private TagCache() {
        Log.d(LOG_TAG, "constructor called: TagCache()");
        tagCache = new ConcurrentHashMap<List<Integer>, TagReport>();
        // The third constructor argument true makes the order follow access, so each put on an
        // existing UII moves it to the end. removeEldestEntry runs after each put, and when the
        // 1001st UII arrives it drops the least recently seen one from this map only.
        uiiMap = new LinkedHashMap<List<Integer>, Boolean>(16, .75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<List<Integer>, Boolean> eldest) {
                return size() > MAX_TAGS;
            }
        };
        currentOperation = NO_OPERATION;
        previousOperation = NO_OPERATION;
        isDeactivated = false;

    }

    /**
     * Leaves the operation state and the previous counts unchanged. The early return on an empty
     * tagCache also skips uiiMap, which only gains entries together with tagCache.
     */
    public void clearTagCache() {
        Log.d(LOG_TAG, "clearTagCache: Clearing TagCache." );
        if(tagCache == null) {
            return;
        }

        if (tagCache.isEmpty()) {
            return;
        }
        tagCache.clear();
        uiiMap.clear();
        return;
    }

    public boolean isTagCacheEmpty() {
        if(tagCache == null) {
            return true;
        }
        return tagCache.isEmpty();
    }

    /**
     * Returns the live map rather than a copy, so callers see later updates and can change its
     * contents.
     */
    public ConcurrentHashMap<List<Integer>, TagReport> getTagCache() {
        return tagCache;
    }

    public String fetchTagList() {
        StringBuilder tagView = new StringBuilder();
        // ConcurrentHashMap has no set iteration order, so lines come out in no fixed order. Each
        // line holds the found count, the key in List form such as "[48, 10]", and the RSSI when
        // valid.
        for (Map.Entry<List<Integer>,TagReport> hmElement: tagCache.entrySet()) {
            String tagDisplay = "  ";
            tagDisplay += String.valueOf(hmElement.getValue().getQrsReport().get_Tag_found_count());
            tagDisplay += " ";
            tagDisplay += String.valueOf(hmElement.getKey());
            tagDisplay += "  ";
            if (hmElement.getValue().getQrsReport().get_Peak_rssi_valid()) {
                tagDisplay += String.valueOf(hmElement.getValue().getQrsReport().get_Peak_rssi_dbm100());
            }
            tagDisplay += "\n\n\n";
            tagView.append(tagDisplay);
        }

        return tagView.toString();
    }

    public TagAdapter fetchTagListView(Activity context) {

        ArrayList<Tag> tags = new ArrayList<Tag>();

        // Builds one Tag per entry and puts Tag.INVALID in any field whose valid flag is false.
        // The order is the map's unordered iteration, and no product count is set.
        for (Map.Entry<List<Integer>, TagReport> hmElement: tagCache.entrySet()) {

            Log.d(LOG_TAG,"tagReport: get_Peak_rssi_valid(): "+hmElement.getValue().getQrsReport().get_Peak_rssi_valid());
            Log.d(LOG_TAG,"tagReport: get_PcValid(): "+hmElement.getValue().getQrsReport().get_PcValid());
            Log.d(LOG_TAG,"tagReport: get_XPC_W1_valid(): "+hmElement.getValue().getQrsReport().get_XPC_W1_valid());
            Log.d(LOG_TAG,"tagReport: get_XPC_W2_valid(): "+hmElement.getValue().getQrsReport().get_XPC_W2_valid());
            Log.d(LOG_TAG,"tagReport: get_CRC_valid(): "+hmElement.getValue().getQrsReport().get_CRC_valid());

            String uiiString = convertUIIToString(hmElement.getValue().getQrsReport().get_Uii_data());

            Tag tag = new Tag();
            tag.setUii(uiiString);

            if (hmElement.getValue().getQrsReport().get_Peak_rssi_valid()) {
                tag.setPeakRSSI(hmElement.getValue().getQrsReport().get_Peak_rssi_dbm100());
            } else {
                tag.setPeakRSSI(Tag.INVALID);
            }
            if (hmElement.getValue().getQrsReport().get_PcValid()) {
                tag.setPc(hmElement.getValue().getQrsReport().get_PC());
            } else {
                tag.setPc(Tag.INVALID);
            }
            if( hmElement.getValue().getQrsReport().get_XPC_W1_valid() ) {
                tag.setXpcW1(hmElement.getValue().getQrsReport().get_XPC_W1());
            } else {
                tag.setXpcW1(Tag.INVALID);
            }
            if( hmElement.getValue().getQrsReport().get_XPC_W2_valid() ) {
                tag.setXpcW2(hmElement.getValue().getQrsReport().get_XPC_W2());
            } else {
                tag.setXpcW2(Tag.INVALID);
            }
            if (hmElement.getValue().getQrsReport().get_CRC_valid()) {
                tag.setCrc(hmElement.getValue().getQrsReport().get_CRC());
            } else {
                tag.setCrc(Tag.INVALID);
            }
            tag.setQrsAccessOpResult(hmElement.getValue().getQrsReport().get_qRSOpResult());
            tags.add(tag);
        }

        StringBuilder tagDisp = new StringBuilder();
        Iterator tagDispIterator = tags.iterator();
        while (tagDispIterator.hasNext()) {
            tagDisp.append( tagDispIterator.next().toString() );
            tagDisp.append( " , ");
        }

        Log.d(LOG_TAG, "Tags Data :: "+ tagDisp.toString());
        return new TagAdapter(context, tags);
    }


    /**
     * Returns the tags newest first. uiiMap iterates from least to most recently seen, so each tag
     * is written from the last index down. For example, A then B then A again leaves the order B,
     * A and gives [A, B].
     */
    public List<Tag> getTagListSnapshot() {

        List<Tag> tags = new ArrayList<Tag>();
        //FILL UP THE TAGS AS NULL HERE
        int size = uiiMap.size();
        for(int i=0;i<size;i++)
            tags.add(null);
        //FILL FROM THE END SO THE MOST RECENTLY SEEN TAG IN THE LINKEDHASHMAP COMES FIRST
        int counter = size-1;
        for (List<Integer> uii: uiiMap.keySet()) {
            TagReport report = tagCache.get(uii);
            if(report != null && report.getQrsReport()!= null) {
                QRSReport qrsReport = report.getQrsReport();

                Log.d(LOG_TAG, "tagReport: get_Peak_rssi_valid(): " + qrsReport.get_Peak_rssi_valid());
                Log.d(LOG_TAG, "tagReport: get_PcValid(): " + qrsReport.get_PcValid());
                Log.d(LOG_TAG, "tagReport: get_XPC_W1_valid(): " + qrsReport.get_XPC_W1_valid());
                Log.d(LOG_TAG, "tagReport: get_XPC_W2_valid(): " + qrsReport.get_XPC_W2_valid());
                Log.d(LOG_TAG, "tagReport: get_CRC_valid(): " + qrsReport.get_CRC_valid());

                String uiiString = convertUIIToString(qrsReport.get_Uii_data());

                Tag tag = new Tag();
                // The shown count is the current found count plus the counts carried over from
                // earlier scans. A found count of 2 with prevTagCount 8 shows 10.
                tag.setProductCount(qrsReport.get_Tag_found_count() + report.getPrevTagCount());
                tag.setUii(uiiString);
                tag.setPeakRSSI(qrsReport.get_Peak_rssi_valid() ? qrsReport.get_Peak_rssi_dbm100() : Tag.INVALID);
                tag.setPc(qrsReport.get_PcValid() ? qrsReport.get_PC() : Tag.INVALID);
                tag.setXpcW1(qrsReport.get_XPC_W1_valid() ? qrsReport.get_XPC_W1() : Tag.INVALID);
                tag.setXpcW2(qrsReport.get_XPC_W2_valid() ? qrsReport.get_XPC_W2() : Tag.INVALID);
                tag.setCrc(qrsReport.get_CRC_valid() ? qrsReport.get_CRC() : Tag.INVALID);
                tag.setQrsAccessOpResult(qrsReport.get_qRSOpResult());
                // counter moves down only when a slot is filled, so a UII that has no report
                // leaves a null slot at the front of the list.
                tags.set(counter, tag); //SET THE TAG AT THE COUNTER INDEX
                counter--;
            }
        }

        StringBuilder tagDisp = new StringBuilder();
        Iterator tagDispIterator = tags.iterator();
        while (tagDispIterator.hasNext()) {
            tagDisp.append(tagDispIterator.next().toString());
            tagDisp.append(" , ");
        }
        Log.d(LOG_TAG, "Tags Data :: " + tagDisp.toString());
        return tags;
    }

    public TagRSSIAdapter fetchTagRSSIListView(Activity context) {

        ArrayList<Tag> tags = new ArrayList<Tag>();

        // Only the UII, peak RSSI and last RSSI update time are filled in, because this view is
        // for RSSI.
        for (Map.Entry<List<Integer>, TagReport> hmElement: tagCache.entrySet()) {

            Log.d(LOG_TAG,"tagReport: get_Peak_rssi_valid(): "+hmElement.getValue().getQrsReport().get_Peak_rssi_valid());
            Log.d(LOG_TAG,"tagReport: get_Peak_rssi_dbm100(): "+hmElement.getValue().getQrsReport().get_Peak_rssi_dbm100());

            String uiiString = convertUIIToString(hmElement.getValue().getQrsReport().get_Uii_data());

            Tag tag = new Tag();
            tag.setUii(uiiString);
            if (hmElement.getValue().getQrsReport().get_Peak_rssi_valid()) {
                tag.setPeakRSSI(hmElement.getValue().getQrsReport().get_Peak_rssi_dbm100());
            } else {
                tag.setPeakRSSI(Tag.INVALID);
            }
            Log.d(LOG_TAG,"tagReport: getLastRSSIUpdateTime(): "+hmElement.getValue().getLastRSSIUpdateTime());
            tag.setLastRSSIUpdateTime( hmElement.getValue().getLastRSSIUpdateTime() );

            tags.add(tag);
        }

        StringBuilder tagDisp = new StringBuilder();
        Iterator tagDispIterator = tags.iterator();
        while (tagDispIterator.hasNext()) {
            tagDisp.append( tagDispIterator.next().toString() );
            tagDisp.append( " , ");
        }

        Log.d(LOG_TAG, "Search Tags Data :: "+ tagDisp.toString());

        boolean enableTimeout;
        // The timeout is on during a search and also once it has stopped, while previousOperation
        // is still SEARCH_OPERATION, so entries shown just after a search keep timing out.
        if(currentOperation == SEARCH_OPERATION || (currentOperation==NO_OPERATION && previousOperation ==SEARCH_OPERATION) )
            enableTimeout = true;
        else
            enableTimeout = false;

        return new TagRSSIAdapter(context, tags, enableTimeout);

    }

    /**
     * Each value becomes two uppercase hex digits, so [48, 10] gives "300A". A value above 255
     * gives more digits and cannot be parsed back by convertStringToUIIIntList.
     */
    private String convertUIIToString(List<Integer> uiiInt) {
        StringBuilder uiiString = new StringBuilder();
        for( int i = 0; i < uiiInt.size(); i++) {
            String hexString = String.format("%02X", uiiInt.get(i));
            uiiString.append( hexString );
        }

        return uiiString.toString();
    }

    /**
     * Reads two characters at a time as one hex byte. The input must have an even length made only
     * of hex digits; an odd length or any other character throws.
     */
    private List<Integer> convertStringToUIIIntList(String uiiString) {
        List<Integer> uiiIntList = new ArrayList<Integer>();
        for( int i = 0; i < uiiString.length(); i+=2 ) {
            int value = Integer.parseInt( uiiString.substring( i, i+2 ), 16);
            uiiIntList.add( value );
        }
        return uiiIntList;
    }
    /**
     * Marks every cached tag, whether or not it was seen in the last scan. In the next scan,
     * updateTagCache moves each re-seen tag's count into prevTagCount and clears its flag, while
     * the count methods skip any tag that is still flagged.
     */
    public void setIsStopped(){
        for (Map.Entry<List<Integer>,TagReport> hmElement: tagCache.entrySet()) {
            Log.d(LOG_TAG,"tagReport: uii: "+String.valueOf(hmElement.getKey()));
            Log.d(LOG_TAG,"tagReport: isStopped before: "+ hmElement.getValue().getIsStopped());
            hmElement.getValue().setIsStopped(true);
            Log.d(LOG_TAG,"tagReport: isStopped after: "+ hmElement.getValue().getIsStopped());
        }
    }
}
