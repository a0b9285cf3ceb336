package jp.co.renrirex.playground.util;

/**
 * データアクセス処理のコールバック用インターフェイス。
 * 一般的に、同期処理の失敗や非同期処理の開始時に exception は non-null となる。
 * 非同期処理の完了時に呼ばれるコールバックでは、失敗したときのみ exception が non-null となる。
 */
public interface ObjectCallback<T> {

    /**
     * データアクセス処理の完了時に呼ばれるコールバック。
     * @param object 参照型オプジェクト
     * @param exception 例外。成功した場合は null になっている
     */
    void done(T object, Exception exception);

}
