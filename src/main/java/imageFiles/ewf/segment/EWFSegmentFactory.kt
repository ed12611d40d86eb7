package imageFiles.ewf.segment
