/*
 * Gives the install a random ID that persists in private preferences, and gives that ID's SHA-256
 * digest as hex.
 */
package jp.co.tordalix.android.lie.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class UtilUUID {

    private static final String PREFS = "uuid";

    public static String id( Context context ) {
        SharedPreferences prefs = context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
        // On first use the key is absent, so a new UUID is made and stored, and commit writes it
        // synchronously before the ID is returned.
        String id = prefs.getString( PREFS, null );
        if ( id == null ) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString( PREFS, id ).commit();
        }
        return id;
    }

    public static String EncryptedId( Context context ) {
        try {
            byte[] digest = MessageDigest.getInstance( "SHA-256" ).digest( id( context ).getBytes( StandardCharsets.UTF_8 ) );
            // Signum 1 keeps the number positive and %064x restores leading zeros, so the result
            // is always exactly 64 lowercase hex digits.
            return String.format( "%064x", new BigInteger( 1, digest ) );
        } catch ( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e );
        }
    }
}
