/*
 * Fits a 3:2 two-page book inside the screen with 6 px margins and derives the page boxes, content
 * and footer lines, and row size from it.
 */
package nl.dorranor.toji.guild.client;

public record JournalLayout(int x,int y,int width,int height,JournalLayout.Page left,JournalLayout.Page right,int contentY,int footerY,int rowHeight,int rows){
 public record Page(int x,int y,int width,int height){public int right(){return x+width;}}
 /**
  * For a 400x300 screen, w = min(388, 432) = 388 and h = 258. rows is the number of whole rows of
  * at most 60 px that fit between content and footer, and it is never below 1.
  */
 public static JournalLayout create(int sw,int sh){int w=Math.max(1,Math.min(sw-12,(sh-12)*3/2)),h=w*2/3,x=(sw-w)/2,y=(sh-h)/2,py=y+(int)Math.ceil(h*.082),bottom=y+(int)Math.floor(h*.875),lx=x+(int)Math.ceil(w*.065),lr=x+(int)Math.floor(w*.477),rx=x+(int)Math.ceil(w*.523),rr=x+(int)Math.floor(w*.935);Page left=new Page(lx,py,lr-lx,bottom-py),right=new Page(rx,py,rr-rx,bottom-py);int footer=bottom-17,content=py+Math.min(50,Math.max(37,(bottom-py)/3)),available=Math.max(1,footer-4-content),row=Math.min(60,available);return new JournalLayout(x,y,w,h,left,right,content,footer,row,Math.max(1,available/row));}
 public Page page(int column){return column==0?left:right;}
}
