package imageFiles.ewf.sections
