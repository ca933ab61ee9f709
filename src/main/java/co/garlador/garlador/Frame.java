package co.garlador.garlador;

/**
 * One captured picture: width * height pixels, four bytes each (R, G, B, A).
 */
final class Frame {
  final int width;
  final int height;
  private byte[] bytes;

  Frame(int width, int height) {
    this.width = width;
    this.height = height;
    this.bytes = new byte[width * height * 4];
  }

  byte[] getBytes() {
    return bytes;
  }

  void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }
}
