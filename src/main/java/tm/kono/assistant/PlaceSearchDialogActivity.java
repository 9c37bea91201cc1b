package tm.kono.assistant;

/**
 * The same place search as PlaceSearchActivity, registered with a dialog theme. It returns
 * "PlaceEntry" and the "index" it was started with.
 */
public class PlaceSearchDialogActivity extends PlaceSearchActivity {
}
