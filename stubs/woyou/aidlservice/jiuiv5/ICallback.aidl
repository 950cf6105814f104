// Replacement of the Sunmi print service's print callback (Main passes none).
package woyou.aidlservice.jiuiv5;

interface ICallback {
}
