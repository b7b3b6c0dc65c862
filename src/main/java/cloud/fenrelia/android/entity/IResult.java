/*
 * Callback interface that takes an AResult through handleResult.
 */
package cloud.fenrelia.android.entity;

public interface IResult {

    void handleResult(AResult result);
}
