/*
 * Handles a tap on a book cell in the main grid. It works out the book number, saves it as
 * lastBook and in the screen, and marks it in the adapter. It then opens the chapter list screen
 * AquestBichr with the number, shown name and chapter count as extras.
 */
package biblia.de.estudio.reina.valera;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import biblia.de.estudio.reina.valera.sepamoshjcv.AquestBichr;

import model.BookInfo;

class BookItemClickListener implements AdapterView.OnItemClickListener 
{
    private final LiberSinago screen;

    BookItemClickListener(LiberSinago mainActivity) 
    {
        this.screen = mainActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        TextView bookNameView = view.findViewById(R.id.numBook); // obtener la vista con el nombre del libro
        String extraText = bookNameView.getText().toString(); // obtener el nombre del libro
        BookInfo book = (BookInfo) LiberSinago.getBookAdapter(screen).getItem(position); 
        // With no adapter item at this position, chapterCount keeps its earlier value, and that
        // value is what goes out as ChapQuant.
        if (book != null)
        	LiberSinago.setChapterCount(screen, book.getChapterCount());
   		// In the vcalumnAnduvi tab the id is shifted by the column count: with 39 columns, id 0
   		// gives book 40, while in the other tabs id 0 gives book 1.
   		long updatedId = LiberSinago.getCurrentTab(screen).equals("vcalumnAnduvi") ? (id + 1 + LiberSinago.getColumnCount()) : (id + 1);
        // onResume compares lastBook with bookIndex and only re-aims the grid when they differ, so
        // both are updated here together.
        LiberSinago.getPrefsEditor(screen).putInt("lastBook", (int) updatedId);
        LiberSinago.getPrefsEditor(screen).apply();
        LiberSinago.setBookIndex(screen,(int) updatedId); 
        if (LiberSinago.getBookAdapter(screen) != null) 
        {
        	LiberSinago.getBookAdapter(screen).selectedBook = (int) updatedId; 
        	LiberSinago.getBookAdapter(screen).notifyDataSetChanged();
        }
        view.setSelected(true); // Seleccionar el mas reciente

        Intent intentBook = new Intent(screen, AquestBichr.class); 
        intentBook.putExtra("Book", (int) updatedId);
        intentBook.putExtra("BookName", extraText);
        intentBook.putExtra("uvalenJuvqf", "Main");
	    intentBook.putExtra("ChapQuant", LiberSinago.getChapterCount(screen));
        screen.util.launchIntent(screen, intentBook);
    }
}
