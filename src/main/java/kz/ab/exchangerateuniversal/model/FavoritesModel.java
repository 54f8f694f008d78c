package kz.ab.exchangerateuniversal.model;

/**
 * A row of the favourites editors. isIB marks an interbank rate, saved with the "IB_" prefix.
 */
public class FavoritesModel {
    public String code;
    public String name;
    public boolean isFav;
    public boolean isIB;

    public void setFav(boolean fav) {
        isFav = fav;
    }

    public void setIB(boolean ib) {
        isIB = ib;
    }
}
