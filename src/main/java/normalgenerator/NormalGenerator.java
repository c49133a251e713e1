/*
 * Turns a maze image into a normal map. The input is upscaled by 4 and reduced to white walls and
 * black space. Each wall pixel touching open space is recoloured with a normal pointing toward
 * that space, and every other pixel becomes the flat normal. The result is upscaled by 8 more,
 * softened by repeated box blurs and written as maze_normals.png in the working directory. The
 * steps share one int[row][column] buffer of packed colours, mutated in place, and test exact
 * equality with the colour constants, so mapWalls must run before mapEdges and fillNormals.
 */
package normalgenerator;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class NormalGenerator {

    /**
     * Example: (0, 1, 1) has length about 1.414, so red is 0.5 * 255 truncated to 127, and green
     * and blue are (0.707 / 2 + 0.5) * 255 truncated to 217; the flat normal (0, 0, 1) gives 127,
     * 127, 255.
     */
    public static final int COLOR_UP = normalColor(0, 1, 1).getRGB();
    public static final int COLOR_RIGHT = normalColor(1, 0, 1).getRGB();
    public static final int COLOR_DOWN = normalColor(0, -1, 1).getRGB();
    public static final int COLOR_LEFT = normalColor(-1, 0, 1).getRGB();
    public static final int COLOR_FLAT = normalColor(0, 0, 1).getRGB();
    /**
     * Both have alpha 0xFF, so they match getRGB values read from opaque images; only exact pure
     * white counts as wall.
     */
    public static final int COLOR_WALL = Color.decode("0xffffff").getRGB();
    public static final int COLOR_EMPTY= Color.decode("0x000000").getRGB();
    
    public static void main(String args[]) throws IOException{
    
        String inPath = args[0];
        File inFile = new File(inPath);

        BufferedImage img = ImageIO.read(inFile);
        
        int[][] buffer = NormalGenerator.scaleImage(img, 4);
        NormalGenerator.mapWalls(buffer);
        NormalGenerator.mapEdges(buffer);
        NormalGenerator.fillNormals(buffer);
        img = NormalGenerator.buffer2image(buffer);
        
        
        buffer = NormalGenerator.scaleImage(img, 8);
        // Radii run 0, 2, ..., 14; the radius 0 pass leaves every pixel unchanged because each
        // average covers only the pixel itself.
        for(int i =0;i<8;i++) NormalGenerator.blurImage(buffer, i*2);
        img = NormalGenerator.buffer2image(buffer);
        
        ImageIO.write(img, "png", new File("maze_normals.png"));
        
        
        // Prints the packed wall colour, -1 because alpha is set, and a character from the same
        // mod 26 mapping that logBuffer uses.
        System.out.println(NormalGenerator.COLOR_WALL);
        System.out.println((char)(NormalGenerator.COLOR_WALL %26 +0x41));
    }
    
    // Encodes the normalized vector (x, y, z) as an RGB color in the 0..255 range.
    public static Color normalColor(int x,int y,int z){
        double length = Math.sqrt(x*x+y*y+z*z);
        // Each component in -1..1 is shifted to 0..1 and scaled to 0..255, then truncated by the
        // int cast.
        double r = ((x/length)/2d+0.5)*255d;
        double g = ((y/length)/2d+0.5)*255d;
        double b = ((z/length)/2d+0.5)*255d;

        return new Color((int)r, (int)g, (int)b);
    }
    
    public static void logBuffer(int[][] buffer){
    
        // An empty buffer throws here; each pixel becomes 0x41 plus its colour mod 26, one text
        // line per row.
        int h = buffer.length;
        int w = buffer[0].length;
        
        String str = "";
        
        for( int y = 0 ; y < h ; y++ )
        {
            for( int x = 0 ; x < w ; x++ )
            {
                str +=(char)((buffer[y][x] % 26) + 0x41);
            }
            str += "\n";
        }
        System.out.println(str);
    }
    
    public static void listColors(BufferedImage img){
    
        int h = img.getHeight();
        int w = img.getWidth();
        
        for( int y = 0 ; y < h ; y++ )
        {
            for( int x = 0 ; x < w ; x++ )
            {
                int color = img.getRGB(x, y);
                Color c = new Color(color);
                System.out.println(c);
                System.out.println((char)((color % 26) + 0x41));
            }
        }
    
    }
    
    
    public static int[][] scaleImage(BufferedImage img,int scale){
    
        int h = img.getHeight() * scale;
        int w = img.getWidth()  * scale;

        int[][] buffer = new int[h][w];
        
        for( int y = 0 ; y < h ; y++ )
        {
            for( int x = 0 ; x < w ; x++ )
            {
                // Nearest neighbour: with scale 4, output columns 0 to 3 all read source column 0,
                // and columns 4 to 7 read column 1.
                buffer[y][x] = img.getRGB(x/scale,y/scale);
            }
        }
        return buffer;
    }
    
    public static void mapWalls(int[][] buffer ){
        int h = buffer.length;
        int w = buffer[0].length;
        
        for( int y = 0 ; y < h ; y++ )
        {
            for( int x = 0 ; x < w ; x++ )
            {
                int color = buffer[y][x];

                if      ( color == COLOR_WALL ) buffer[y][x] = color;
                else buffer[y][x] = COLOR_EMPTY;
            }
        }
    }
    
    public static void mapEdges(int[][] buffer ){
        int h = buffer.length;
        int w = buffer[0].length;
        
        for( int y = 0 ; y < h ; y++ ){
            
            for( int x = 0 ; x < w ; x++ ){
                int color = buffer[y][x];
                
                // Pixels outside the image count as walls.
                int above       = (y > 0)   ? buffer[y-1][x] : COLOR_WALL;
                // Neighbours are compared only with COLOR_EMPTY, which this pass never writes, so
                // recolouring walls in place during the scan does not change later results.
                int right       = (x < w-1) ? buffer[y][x+1] : COLOR_WALL;
                int below       = (y < h-1) ? buffer[y+1][x] : COLOR_WALL;
                int left      = (x>0)  ? buffer[y][x-1] : COLOR_WALL;
                
                if( color == COLOR_WALL ){
                    
                    // Checks run up, down, left, right, so a wall open on several sides takes the
                    // first match; walls enclosed on all sides stay COLOR_WALL for fillNormals.
                    if      ( above == COLOR_EMPTY) color = COLOR_UP;
                    else if ( below == COLOR_EMPTY) color = COLOR_DOWN;
                    else if ( left == COLOR_EMPTY)  color = COLOR_LEFT;
                    else if ( right == COLOR_EMPTY) color = COLOR_RIGHT;
                    
                    buffer[y][x] = color;
                }
            }
        }
    }
    
    public static void fillNormals(int [][] buffer){
        int h = buffer.length;
        int w = buffer[0].length;
        
        for( int y = 0 ; y < h ; y++ ){
            
            for( int x = 0 ; x < w ; x++ ){
                int color = buffer[y][x];
                
                // After mapEdges, only interior walls and open space still hold these two colours,
                // so edge normals are kept.
                if (color == COLOR_WALL || color == COLOR_EMPTY) {
                    buffer[y][x] = COLOR_FLAT;
                }
            }
        }
    }
    
    public static BufferedImage buffer2image(int[][] buffer){
        int h = buffer.length;
        int w = buffer[0].length;
        
        // TYPE_INT_RGB discards alpha from the packed values.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        
        for( int y = 0 ; y < h ; y++ ){
            
            for( int x = 0 ; x < w ; x++ ){
                img.setRGB(x, y, buffer[y][x]);
            }
        }
        
        return img;
    }
    
    // Box blur: each pixel becomes the average of its in-bounds neighbours within the radius.
    public static void blurImage(int[][] buffer, int radius ) {

        int h = buffer.length;
        int w = buffer[0].length;
        
        int[][] copy = new int[h][w];
        
        // Samples come from this snapshot, so pixels already blurred in this pass do not feed into
        // their neighbours.
        for(int y = 0;y < h;y++ ) System.arraycopy(buffer[y], 0, copy[y], 0, w);
        
        for( int y = 0 ; y < h ; y++ ){
            for( int x = 0 ; x < w ; x++ ){
                
                int r = 0,g = 0,b = 0;
                int count = 0;
                
                for( int j = -radius ; j <= radius ; j++ ){
                    for( int i = -radius ; i <= radius ; i++ ){

                        if( (y + j) < 0 || (y + j) >= h )   continue;
                        if( (x + i) < 0 || (x + i) >= w )   continue;

                        Color sample = new Color(copy[y + j][x + i]);

                        r += sample.getRed();
                        g += sample.getGreen();
                        b += sample.getBlue();
                        count++;
                    } 
                }
                
                // count is at least 1 because the centre is always in bounds; near borders fewer
                // samples are averaged, so a corner with radius 2 uses 9 instead of 25. The result
                // is fully opaque.
                buffer[y][x] = new Color(r/count,g/count,b/count).getRGB();
            }
        }
    }
}
