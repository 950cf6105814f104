// Replacement of the Sunmi print service's LCD callback (Main passes none).
package woyou.aidlservice.jiuiv5;

interface ILcdCallback {
}
