/*
 * Reads back the readout stored in the app's private file and fills a table with its data set
 * lines, one monospaced cell per row. loadReadout copies the file into a Parcel and reads the
 * command from it. Any failure, including a missing file, yields null and leaves the table empty.
 */
package ch.weltador.comm.tools.iecterm;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import ch.weltador.comm.protocols.iec.IECProtocolCommand;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

/**
 * Shows the data sets of the readout that ReadoutHandler saved, one table row each.
 */
public class IECTermActivityReadoutView extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_iecterm_activity_readout_view);
        TableLayout table = (TableLayout) findViewById(R.id.readout_table);

        IECProtocolCommand readout = loadReadout();
        // Without a saved readout the table stays empty.
        if (readout != null)
        {
            for (String line : readout.dataSetLines().split("\n"))
            {
                // Empty pieces, such as the one after a trailing line feed, get no row.
                if (line.isEmpty()) continue;
                TableRow row = new TableRow(this);
                TextView cell = new TextView(this);
                cell.setTypeface(Typeface.MONOSPACE);
                cell.setText(line);
                row.addView(cell);
                table.addView(row);
            }
        }
    }

    /**
     * Reads the marshalled Parcel that ReadoutHandler wrote with writeValue.
     *
     * @return The saved readout, or null if there is none
     */
    private IECProtocolCommand loadReadout()
    {
        Parcel p = Parcel.obtain();
        try
        {
            FileInputStream fis = openFileInput(ReadoutHandler.readoutFileName);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of file. The loop copies the file into memory in chunks of up
            // to 1024 bytes.
            while ((len = fis.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, len);
            }
            fis.close();
            byte[] data = bytes.toByteArray();
            p.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // readValue.
            p.setDataPosition(0);
            return (IECProtocolCommand) p.readValue(IECProtocolCommand.class.getClassLoader());
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            // The Parcel is recycled on every path, including the null return.
            p.recycle();
        }
    }
}
