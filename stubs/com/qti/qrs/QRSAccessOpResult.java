// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/** Result of one access command on one tag. result 24 = success; read data is a list of bytes, two per word. */
public class QRSAccessOpResult implements Parcelable {
    final int opcode;
    final int result;
    final List<Integer> readData;
    final int numWordsWritten;

    QRSAccessOpResult(int opcode, int result, List<Integer> readData, int numWordsWritten) {
        this.opcode = opcode;
        this.result = result;
        this.readData = readData;
        this.numWordsWritten = numWordsWritten;
    }

    public int getOpcode() {
        return opcode;
    }

    public int getResult() {
        return result;
    }

    public List<Integer> getRead_data() {
        return readData;
    }

    public int getNum_words_written() {
        return numWordsWritten;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(opcode);
        out.writeInt(result);
        out.writeInt(numWordsWritten);
        out.writeInt(readData.size());
        for (int b : readData) {
            out.writeInt(b);
        }
    }

    public static final Parcelable.Creator<QRSAccessOpResult> CREATOR = new Parcelable.Creator<QRSAccessOpResult>() {
        @Override
        public QRSAccessOpResult createFromParcel(Parcel in) {
            int opcode = in.readInt();
            int result = in.readInt();
            int written = in.readInt();
            List<Integer> data = new ArrayList<>();
            for (int n = in.readInt(); n > 0; n--) {
                data.add(in.readInt());
            }
            return new QRSAccessOpResult(opcode, result, data, written);
        }

        @Override
        public QRSAccessOpResult[] newArray(int size) {
            return new QRSAccessOpResult[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("QRSAccessOpResult{opcode=" + opcode + ", result=" + result);
        if (!readData.isEmpty()) {
            s.append(", readData=");
            for (int b : readData) {
                s.append(String.format("%02X", b));
            }
        }
        if (numWordsWritten > 0) s.append(", wordsWritten=").append(numWordsWritten);
        return s.append('}').toString();
    }
}
